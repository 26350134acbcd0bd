/*
 * Turns an arithmetic expression string into token objects and reduces them by precedence on a
 * working stack. parse splits the text on operator characters and wraps each piece in an Obj that
 * holds a reference to floatStack. It queues the objects in obStack between a start marker and an
 * end marker, then calls run to shift and reduce them. The actions and errors kept in floatStack
 * are what get_actions, actions_to_string and get_errors expose; parse clears both lists first, so
 * they reflect only the latest call.
 */
package com.pelmenix.utils.parser;

import java.util.List;
import java.util.StringTokenizer;

public class Parser {
	
  public final static double PrecParen = 2.0;
  /**
   * Precedence of the end of input: parse keeps reading until the newest object has it, and run
   * stops once such an object reaches the top of the working stack.
   */
  public final static double PrecEnd = 1.0;
  private Stack floatStack = new Stack();
  private Stack obStack = new Stack();
  private StringTokenizer st;
  private Obj tempOb = null;
  private double answer = 0.0;
  String commandSet = "+-()/*^,";
  public List get_actions() {
    return floatStack.get_actions();
  }
  public String actions_to_string() {
    return floatStack.actions_to_string();
  }
  public List get_errors() {
    return floatStack.get_errors();
  }
  /**
   *
   * @param arg - the equation to parse
   * @return boolean - true if the equation was parsed
   */
  public boolean parse(String arg) {
    floatStack.clearerrors();
    floatStack.clearactions();
    tempOb = new Obj('g', null);
    // The true flag returns delimiters as tokens, so "2+(3)" yields "2", "+", "(", "3", ")";
    // spaces are not delimiters, so "2 + 3" yields "2 ", "+", " 3", and the trim in the loop
    // removes the spaces.
    st = new StringTokenizer(arg, "+-()/*^,", true);
    obStack.add(new Obj('g', null));
    while (tempOb.get_precedence() != Parser.PrecEnd) {
      if (st.hasMoreTokens()) {
        if (!getObject(st.nextToken().trim())) return false;
      } else {
        getObject(null);
      }
    }
    obStack.add(new Obj('e', null));
    run();
    obStack.clear();
    return true;
  }
  private boolean getObject(String command) {
    if (command == null) {
      // end reached
      tempOb = new Obj('e', floatStack);
      obStack.add(tempOb);
      return true;
    }
    if (command.trim().equals("")) {
      return true;
    }
    // The backquote is not in commandSet, so a token longer than one character, such as "sin" or
    // "12", goes to the String constructor, and so does a single non-operator character like "x".
    char ch = '`';
    if (command.length() == 1) ch = command.charAt(0);
    if (commandSet.indexOf(ch) >= 0) {
      tempOb = new Obj(ch, floatStack);
      obStack.add(tempOb);
    } else {
      tempOb = new Obj(command, floatStack);
      obStack.add(tempOb);
    }
    return true;
  }
  // reduces the collected objects by precedence until the end marker is reached
  private void run() {
    int i = -1;
    int tStackSize = 0;
    Stack tStack = new Stack();
    double precLast = 0.0,
    precPrior = 0.0;
    tStack.add(obStack.get(++i));
    do {
      tStack.add(obStack.get(++i));
      tStackSize++;
      precPrior = tStack.get_precedence(tStackSize - 1);
      precLast = tStack.get_precedence(tStackSize);
      // While the object below the top binds at least as tightly as the top, the lower one is
      // executed, the top is swapped down into its slot and the executed object is popped, so
      // tStack shrinks by one on each pass.
      while (precPrior >= precLast) {
        /////////////////////////////////////////////////////////
        // check for parenthesis and meaningless answer        //
        /////////////////////////////////////////////////////////
        if (precLast == Parser.PrecParen) {
          /////////////////////////////////////////////////////////
          // if right parenthesis                                //
          /////////////////////////////////////////////////////////
          if (tStack.getType(tStackSize) == ')') {
            ///////////////////////////////////////////////////
            // if already reduced expression                 //
            ///////////////////////////////////////////////////
            if (tStack.get_precedence(tStackSize - 1) <=
                Parser.PrecParen) {
              // check for bad expression
              if (tStack.getType(tStackSize - 1) == '(') {
                tStack.pop();
                tStack.pop();
                tStackSize -= 2;
                // can go down no further - leave
                if (tStackSize < 1) break;
                precPrior = tStack.get_precedence(tStackSize - 1);
                precLast = tStack.get_precedence(tStackSize);
                continue;
              } else {
                floatStack.adderror("\n'(' not reduced - meaningless answer\n\n");
                // invalid == must leave
                return;
              }
            }
            // A ')' whose lower neighbour has higher precedence than a parenthesis: that neighbour
            // is executed and ')' slides down one slot, repeating until '(' sits directly below
            // it.
            tStack.execute(tStackSize - 1);
            tStack.swap(tStackSize, tStackSize - 1);
            tStack.pop();
            tStackSize--;
            precPrior = tStack.get_precedence(tStackSize - 1);
            precLast = tStack.get_precedence(tStackSize);
            continue;
          }
          // left parenthesis: push the next object
          if (tStack.getType(tStackSize) == '(') {
            // The object after '(' is pushed at once, so '(' is never reduced by whatever follows
            // it.
            tStack.add(obStack.get(++i));
            tStackSize++;
            precPrior = tStack.get_precedence(tStackSize - 1);
            precLast = tStack.get_precedence(tStackSize);
            continue;
          }
          floatStack.adderror("\n bad reduction \n\n");
          // bad token found
          return;
        }
        tStack.execute(tStackSize - 1);
        tStack.swap(tStackSize, tStackSize - 1);
        tStack.pop();
        tStackSize--;
        precPrior = tStack.get_precedence(tStackSize - 1);
        precLast = tStack.get_precedence(tStackSize);

      }
      if (tStack.get_precedence(tStackSize) == Parser.PrecEnd) {
        break;
      }
    }
    while (true);
  }
}
