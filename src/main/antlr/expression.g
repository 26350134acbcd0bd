header {
package com.pelmenix.utils.antlr;
}

/**
 * Parser and lexer of the expressions that expressionTreeWalker evaluates.
 * The tokens section fixes the token numbers the walker was built with.
 */
class expressionParser extends Parser;
options {
	buildAST = true;
	defaultErrorHandler = false;
}
tokens {
	INVOKE; UNARY_MINUS; UNARY_PLUS; ELIST; SEMICOLON;
	EQUALTO; GT; GTE; LTE; LT; NEQ; PLUS; MINUS; MUL; DIV; MOD; POW;
	DOUBLE; INT; STRING; TRUE = "TRUE"; FALSE = "FALSE"; ID;
	LPAREN; RPAREN; COMMA; DIGIT; WS;
}

statement : compare (SEMICOLON!)? EOF! ;

compare : sum ((EQUALTO^ | NEQ^ | GT^ | GTE^ | LT^ | LTE^) sum)* ;

sum : product ((PLUS^ | MINUS^) product)* ;

product : power ((MUL^ | DIV^ | MOD^) power)* ;

power : unary (POW^ unary)* ;

unary
	: m:MINUS^ {#m.setType(UNARY_MINUS);} unary
	| p:PLUS^ {#p.setType(UNARY_PLUS);} unary
	| atom
	;

atom
	: DOUBLE | INT | STRING | TRUE | FALSE
	| ID LPAREN! exprList RPAREN! {## = #([INVOKE, "INVOKE"], ##);}
	| LPAREN! compare RPAREN!
	;

exprList : compare (COMMA! compare)* {## = #([ELIST, "ELIST"], ##);} ;


class expressionLexer extends Lexer;
options {
	exportVocab = expressionParser;
	testLiterals = false;
	charVocabulary = '\u0000'..'\uFFFE';
}

SEMICOLON : ';' ;
EQUALTO : '=' ;
LT : '<' ('=' {$setType(LTE);} | '>' {$setType(NEQ);})? ;
GT : '>' ('=' {$setType(GTE);})? ;
PLUS : '+' ;
MINUS : '-' ;
MUL : '*' ;
DIV : '/' ;
MOD : '%' ;
POW : '^' ;
LPAREN : '(' ;
RPAREN : ')' ;
COMMA : ',' ;
STRING : '"'! (~'"')* '"'! ;
INT : (DIGIT)+ ('.' (DIGIT)+ {$setType(DOUBLE);})? ;
ID options {testLiterals = true;} : ('a'..'z' | 'A'..'Z' | '_') ('a'..'z' | 'A'..'Z' | '_' | DIGIT)* ;
protected DIGIT : '0'..'9' ;
WS : (' ' | '\t' | '\r' | '\n') {$setType(Token.SKIP);} ;
