package com.pelmenix.orch.engine;

import antlr.ANTLRException;

import com.pelmenix.utils.antlr.expressionLexer;
import com.pelmenix.utils.antlr.expressionParser;
import com.pelmenix.utils.antlr.expressionTreeWalker;
import com.pelmenix.utils.antlr.symbolTable;
import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.shell.EventProcessor;

import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;

/**
 * Default processor of the command shell: parses each line with the expression
 * grammar and returns the value expressionTreeWalker gives for its tree.
 * It has no slots and no external functions.
 */
public class Engine implements EventProcessor, symbolTable {

	public Object process_expression(String expr) throws cciException {
		try {
			expressionParser parser = new expressionParser(new expressionLexer(new StringReader(expr)));
			parser.statement();
			expressionTreeWalker walker = new expressionTreeWalker();
			walker.setSymbolTable(this);
			walker.setStack(new LinkedList());
			return walker.expr(parser.getAST());
		}
		catch (ANTLRException e) {
			throw new cciException(e, "Engine :: Problem evaluating " + expr);
		}
	}

	public Object getSlot(String xpath, List flags) throws cciException {
		return null;
	}

	public Object invoke(String xpath, List funcArgs, List flags) throws cciException {
		throw new cciException("Engine :: No external function " + xpath);
	}
}
