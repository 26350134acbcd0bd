/*
 * An ArrayList of Obj tokens with typed access by index, plus two string lists, actions and
 * errors, that the parser fills and reads. The token helpers cast each element to Obj, so only Obj
 * instances may be stored. Each add-style method appends one action string: a known function name
 * becomes "f name", any other operand "a value", and each operator its own symbol.
 * actions_to_string renders that list as one bracketed entry per line.
 */
package com.pelmenix.utils.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class Stack extends ArrayList {
  private List actions = new ArrayList();
  private List errors = new ArrayList();
  public List get_errors() {
    return errors;
  }
  public List get_actions() {
    return actions;
  }
  public void adderror(String error) {
    errors.add(error);
  }
  public void clearerrors() {
    errors.clear();
  }
  public void clearactions() {
    actions.clear();
  }
  public double get_precedence(int arg) {
    // Throws ClassCastException if the element at arg is not an Obj; getType and execute behave
    // the same way.
    return ( (Obj) this.get(arg)).get_precedence();
  }
  public char getType(int arg) {
    return ( (Obj) this.get(arg)).getType();
  }
  public void execute(int arg) {
    ( (Obj) this.get(arg)).execute();
  }
  public void swap(int arg1, int arg2) {
    Object temp = this.get(arg1);
    this.set(arg1, this.get(arg2));
    this.set(arg2, temp);
  }
  public void pop() {
    // Removing from the end is a no-op on an empty stack instead of throwing.
    int i = this.size() - 1;
    if (i < 0) {
      return;
    }
    this.remove(i);
  }
  /**
   * addToStack
   * @param arg String
   */
  public void addToStack(String arg) {
    // Matching ignores case, so "SIN" is stored as "f sin"; any name other than these five is
    // stored verbatim as an operand, e.g. "x" becomes "a x".
    if (arg.equalsIgnoreCase("log")) {
      actions.add("f log");
    } else if (arg.equalsIgnoreCase("ln")) {
      actions.add("f ln");
    } else if (arg.equalsIgnoreCase("sin")) {
      actions.add("f sin");
    } else if (arg.equalsIgnoreCase("exp")) {
      actions.add("f exp");
    }
    else if (arg.equalsIgnoreCase("cos")) {
      actions.add("f cos");
    } else {
      actions.add("a " + arg);
    }
  }
  /**
   * addToStack
   * @param arg double
   */
  public void addToStack(double arg) {
    actions.add("a " + arg);
  }
  public void argument() {
    actions.add(",");
  }
  public void add() {
    actions.add("+");
  }
  public void subtract() {
    actions.add("-");
  }
  public void multiply() {
    actions.add("*");
  }
  public void divide() {
    actions.add("/");
  }
  public void power() {
    actions.add("^");
  }
  public double getAnswer() {
    return 0.0;
  }
  public String actions_to_string() {
    String s = "";
    String a;
    for (ListIterator i = actions.listIterator(); i.hasNext(); ) {
      a = ( (String) i.next());
      if (a.charAt(0) == 'a') {
        // The leading "a" is cut off but its space is kept, so "a 2.0" prints as "[add  2.0]" with
        // two spaces, while "+" prints as "[+]".
        s = s + "[add " + a.substring(1) + "]\n";
      } else {
        s = s + "[" + a + "]\n";
      }
    }
    return s;
  }
  public String to_string() {
    String s = "";
    for (ListIterator i = this.listIterator(); i.hasNext(); ) {
      s = s + "[" + ( (Obj) i.next()).to_string() + "]";
    }
    return s;
  }
}
