/*
 * Evaluates an expression tree by walking it recursively. expr looks at the type of the current
 * node, evaluates any operand subtrees left to right, and passes the values to Processor for
 * arithmetic, comparison or function invocation. Literal nodes become Double, String or Boolean
 * values. Walk position is shared through the inherited _retTree field: each call leaves it on the
 * sibling after the subtree it consumed, and the caller resumes from there. Set the symbol table
 * and stack before walking any tree that holds an INVOKE node, because they are handed to
 * Processor.invoke.
 */
package com.pelmenix.utils.antlr;

import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.TreeParser;
import antlr.collections.AST;
import antlr.collections.impl.BitSet;

import com.pelmenix.utils.exceptions.cciException;

import java.util.LinkedList;
import java.util.List;

/**
 * @Description:		
 *  tree walker that evaluates expression trees
 */
public class expressionTreeWalker extends TreeParser       implements expressionParserTokenTypes
 {
    /**
     * Passed unchanged to Processor.invoke for each INVOKE node; it stays null until
     * setSymbolTable is called.
     */
    private symbolTable s;   
    /**
     * Passed to Processor.invoke alongside the symbol table.
     */
    private List stack;
	/**
	 * @param s symbol table to be used
	 */
	public void setSymbolTable(symbolTable s){
		this.s = s;
	}
	/**
	 * @param list local complex variable stack
	 */
	public void setStack(List list){
		stack = list;	
	}

public expressionTreeWalker() {
	// Lets inherited error reporting print token names instead of raw type numbers.
	tokenNames = _tokenNames;
}

	/**
	 * Returns the value of the subtree rooted at _t and leaves _retTree on that subtree's next
	 * sibling. The result is null when the node cannot be matched.
	 */
	public final  Object  expr(AST _t) throws RecognitionException, cciException {
		Object r = null;
		
		AST expr_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST id = null;
		AST i = null;
		AST d = null;
		AST str = null;
		AST tr = null;
		AST fa = null;
		
		Object a=null;
		Object b=null;
		Object c=null;
		List el = null;
		
		
		try {      // for error handling
			// A null node becomes ASTNULL so getType can be called and the default branch reports
			// NoViableAltException.
			if (_t==null) _t=ASTNULL;
			switch ( ((AST)_t).getType()) {
			case PLUS:
			{
				// The operator node is saved so that, once both children are consumed, the walk
				// can return to it and step to its sibling.
				AST __t29 = _t;
				AST tmp1_AST_in = (AST)_t;
				match(_t,PLUS);
				_t = _t.getFirstChild();
				// The left operand is evaluated before the right one, and _retTree carries the
				// position from the first child to the second.
				a=expr(_t);
				_t = _retTree;
				b=expr(_t);
				_t = _retTree;
				_t = __t29;
				_t = _t.getNextSibling();
				r = Processor.add(a,b);
				break;
			}
			case MINUS:
			{
				AST __t30 = _t;
				AST tmp2_AST_in = (AST)_t;
				match(_t,MINUS);
				_t = _t.getFirstChild();
				a=expr(_t);
				_t = _retTree;
				b=expr(_t);
				_t = _retTree;
				_t = __t30;
				_t = _t.getNextSibling();
				r = Processor.subtract(a,b);
				break;
			}
			case MUL:
			{
				AST __t31 = _t;
				AST tmp3_AST_in = (AST)_t;
				match(_t,MUL);
				_t = _t.getFirstChild();
				a=expr(_t);
				_t = _retTree;
				b=expr(_t);
				_t = _retTree;
				_t = __t31;
				_t = _t.getNextSibling();
				r = Processor.multiply(a,b);
				break;
			}
			case DIV:
			{
				AST __t32 = _t;
				AST tmp4_AST_in = (AST)_t;
				match(_t,DIV);
				_t = _t.getFirstChild();
				a=expr(_t);
				_t = _retTree;
				b=expr(_t);
				_t = _retTree;
				_t = __t32;
				_t = _t.getNextSibling();
				r = Processor.divide(a,b);
				break;
			}
			case MOD:
			{
				AST __t33 = _t;
				AST tmp5_AST_in = (AST)_t;
				match(_t,MOD);
				_t = _t.getFirstChild();
				a=expr(_t);
				_t = _retTree;
				b=expr(_t);
				_t = _retTree;
				_t = __t33;
				_t = _t.getNextSibling();
				r = Processor.mod(a,b);
				break;
			}
			case POW:
			{
				AST __t34 = _t;
				AST tmp6_AST_in = (AST)_t;
				match(_t,POW);
				_t = _t.getFirstChild();
				a=expr(_t);
				_t = _retTree;
				b=expr(_t);
				_t = _retTree;
				_t = __t34;
				_t = _t.getNextSibling();
				r = Processor.power(a,b);
				break;
			}
			case UNARY_MINUS:
			{
				AST __t36 = _t;
				AST tmp8_AST_in = (AST)_t;
				match(_t,UNARY_MINUS);
				_t = _t.getFirstChild();
				a=expr(_t);
				_t = _retTree;
				_t = __t36;
				_t = _t.getNextSibling();
				// Negation is done as multiplication by -1, so "-x" yields Processor.multiply(x,
				// -1.0).
				r = Processor.multiply(a,new Double(-1));
				break;
			}
			case UNARY_PLUS:
			{
				AST __t37 = _t;
				AST tmp9_AST_in = (AST)_t;
				match(_t,UNARY_PLUS);
				_t = _t.getFirstChild();
				a=expr(_t);
				_t = _retTree;
				_t = __t37;
				_t = _t.getNextSibling();
				r = a;
				break;
			}
			case DOUBLE:
			{
				d = (AST)_t;
				AST d_AST_in = (AST)_t;
				match(_t,DOUBLE);
				_t = _t.getNextSibling();
				r = new Double(d.getText());
				break;
			}
			case INT:
			{
				i = (AST)_t;
				AST i_AST_in = (AST)_t;
				match(_t,INT);
				_t = _t.getNextSibling();
				// Integer literals also become Double, so "3" yields 3.0 and Processor only
				// receives Double numbers.
				r = new Double(i.getText());
				break;
			}
			case INVOKE:
			{
				AST __t38 = _t;
				AST tmp10_AST_in = (AST)_t;
				match(_t,INVOKE);
				_t = _t.getFirstChild();
				id = (AST)_t;
				AST id_AST_in = (AST)_t;
				match(_t,ID);
				_t = _t.getNextSibling();
				// The arguments must sit in an ELIST node right after the function name ID.
				el=exprList(_t);
				_t = _retTree;
				_t = __t38;
				_t = _t.getNextSibling();
				// The function name is the ID text, passed with the evaluated argument list.
				r = Processor.invoke(id.getText(),el,s,stack);
				break;
			}
			case STRING:
			{
				str = (AST)_t;
				AST str_AST_in = (AST)_t;
				match(_t,STRING);
				_t = _t.getNextSibling();
				r = str.getText();
				break;
			}
			case EQUALTO:
			{
				AST __t41 = _t;
				AST tmp11_AST_in = (AST)_t;
				match(_t,EQUALTO);
				_t = _t.getFirstChild();
				a=expr(_t);
				_t = _retTree;
				b=expr(_t);
				_t = _retTree;
				_t = __t41;
				_t = _t.getNextSibling();
				r = Processor.isequalto(a,b);
				break;
			}
			case NEQ:
			{
				AST __t42 = _t;
				AST tmp12_AST_in = (AST)_t;
				match(_t,NEQ);
				_t = _t.getFirstChild();
				a=expr(_t);
				_t = _retTree;
				b=expr(_t);
				_t = _retTree;
				_t = __t42;
				_t = _t.getNextSibling();
				r = Processor.notequalto(a,b);
				break;
			}
			case GT:
			{
				AST __t43 = _t;
				AST tmp13_AST_in = (AST)_t;
				match(_t,GT);
				_t = _t.getFirstChild();
				a=expr(_t);
				_t = _retTree;
				b=expr(_t);
				_t = _retTree;
				_t = __t43;
				_t = _t.getNextSibling();
				r = Processor.gt(a,b);
				break;
			}
			case GTE:
			{
				AST __t44 = _t;
				AST tmp14_AST_in = (AST)_t;
				match(_t,GTE);
				_t = _t.getFirstChild();
				a=expr(_t);
				_t = _retTree;
				b=expr(_t);
				_t = _retTree;
				_t = __t44;
				_t = _t.getNextSibling();
				r = Processor.gte(a,b);
				break;
			}
			case LT:
			{
				AST __t45 = _t;
				AST tmp15_AST_in = (AST)_t;
				match(_t,LT);
				_t = _t.getFirstChild();
				a=expr(_t);
				_t = _retTree;
				b=expr(_t);
				_t = _retTree;
				_t = __t45;
				_t = _t.getNextSibling();
				r = Processor.lt(a,b);
				break;
			}
			case LTE:
			{
				AST __t46 = _t;
				AST tmp16_AST_in = (AST)_t;
				match(_t,LTE);
				_t = _t.getFirstChild();
				a=expr(_t);
				_t = _retTree;
				b=expr(_t);
				_t = _retTree;
				_t = __t46;
				_t = _t.getNextSibling();
				r = Processor.lte(a,b);
				break;
			}
			case TRUE:
			{
				tr = (AST)_t;
				AST tr_AST_in = (AST)_t;
				match(_t,TRUE);
				_t = _t.getNextSibling();
				r =  new Boolean(true);
				break;
			}
			case FALSE:
			{
				fa = (AST)_t;
				AST fa_AST_in = (AST)_t;
				match(_t,FALSE);
				_t = _t.getNextSibling();
				r =  new Boolean(false);
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
		}
		catch (RecognitionException ex) {
			// Match errors are reported rather than thrown, so r keeps any value already assigned
			// (null if none) and the walk skips to the next sibling.
			reportError(ex);
			if (_t != null) {_t = _t.getNextSibling();}
		}
		_retTree = _t;
		return r;
	}
	
	/**
	 * Evaluates each child of an ELIST node in order and collects the values in a new list. The
	 * grammar requires at least one argument.
	 */
	public final  List  exprList(AST _t) throws RecognitionException, cciException {
		List l;
		
		AST exprList_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST f = null;
		Object o=null;
		l=new LinkedList();
		
		
		try {      // for error handling
			AST __t40 = _t;
			f = _t==ASTNULL ? null :(AST)_t;
			AST f_AST_in = (AST)_t;
			match(_t,ELIST);
			_t = _t.getFirstChild();
			{
			int _cnt74=0;
			_loop74:
			do {
				if (_t==null) _t=ASTNULL;
				// Only node types in _tokenSet_0 can start an expression. Any other type ends the
				// loop, or fails if nothing has been read yet.
				if ((_tokenSet_0.member(_t.getType()))) {
					o=expr(_t);
					_t = _retTree;
					l.add(o);
				}
				else {
					// A childless ELIST throws here; the catch below reports it and an empty list
					// is returned.
					if ( _cnt74>=1 ) { break _loop74; } else {throw new NoViableAltException(_t);}
				}
				
				_cnt74++;
			} while (true);
			}
			_t = __t40;
			_t = _t.getNextSibling();
		}
		catch (RecognitionException ex) {
			reportError(ex);
			if (_t != null) {_t = _t.getNextSibling();}
		}
		_retTree = _t;
		return l;
	}
	
	
	/**
	 * Indexed by token type number; error messages use it to name tokens.
	 */
	public static final String[] _tokenNames = {
		"<0>",
		"EOF",
		"<2>",
		"NULL_TREE_LOOKAHEAD",
		"INVOKE",
		"UNARY_MINUS",
		"UNARY_PLUS",
		"ELIST",
		"SEMICOLON",
		"EQUALTO",
		"GT",
		"GTE",
		"LTE",
		"LT",
		"NEQ",
		"PLUS",
		"MINUS",
		"MUL",
		"DIV",
		"MOD",
		"POW",
		"DOUBLE",
		"INT",
		"STRING",
		"\"TRUE\"",
		"\"FALSE\"",
		"ID",
		"LPAREN",
		"RPAREN",
		"COMMA",
		"DIGIT",
		"WS"
	};
	
	private static final long[] mk_tokenSet_0() {
		long[] data = { 67108464L, 0L};
		return data;
	}
	/**
	 * Bit n is set when token type n may begin an argument expression in exprList.
	 */
	public static final BitSet _tokenSet_0 = new BitSet(mk_tokenSet_0());
	
	}
