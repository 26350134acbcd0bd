/*
 * Evaluates operators and named functions for expressions whose operands arrive as loosely typed
 * Objects. Most operations first coerce operands through getDouble, so strings, Booleans, Integers
 * and Doubles mix freely; arithmetic returns Double and comparisons and logic return Boolean.
 * invoke is the entry point for named functions: VAR lookups and names starting with EXTF_ go to
 * the symbolTable scope, and built-in names are matched case-insensitively. Any other name goes to
 * failover, which finds a matching static method by reflection. Shared state is the static
 * variables map and two lazily cached Class objects.
 */
package com.pelmenix.utils.antlr;

import antlr.RecognitionException;

import com.pelmenix.utils.exceptions.cciException;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * The Processor class is a class with static methods that are invoked by the
 * Calc parser when it encounters a function that has a name matching one
 * of these static methds. For example, this class includes a method
 * named "processMAX" which is invoked by the parser whenever the Calc
 * script uses the "MAX()" function.
 */
public class Processor
{
    /**
     * Static, so shared by all callers; processVAR reads it by key.
     */
    private static Map variables = new HashMap();

    /**
     * Cached Class for java.lang.Object, loaded by the first failover call that has arguments.
     */
    static Class objectClass;

    /**
     * Cached Class of Processor itself, loaded by the first failover call.
     */
    static Class processorClass;

    /**
     * Converts an operand to double; types other than String, Double, Integer and Boolean, such as
     * Long or BigDecimal, also yield 0.0, and true counts as 1.0.
     */
    public static double getDouble(Object o)
    {
        double x = 0.0;

        // null, empty and unparsable strings count as 0
        if (o == null)
        {
            x = 0d;
        }
        else if (o instanceof String)
        {
            String str = (String) o;
            if (str.length() == 0) {
                x = 0d;
            }
            else {
                    try {
                        // A failed parse leaves x at 0.0, so "12abc" becomes 0.0, while " 12 "
                        // parses as 12.0 because parseDouble trims surrounding whitespace.
                        x = Double.parseDouble(str);
                    }
                    catch (Exception e) {
                    }
            }
        }
        else if (o instanceof Double)
        {
            x = ((Double) o).doubleValue();
        }
        else if (o instanceof Integer)
        {
            x = ((Integer) o).intValue() * 1.0;
        }
        else if (o instanceof Boolean)
        {
            Boolean bo = (Boolean) o;
            boolean b = bo.booleanValue();
            if (b)
            {
                x = 1.0d;
            }
            else
            {
                x = 0d;
            }
        }

        return x;
    }

    /**
     * Reports whether getDouble reads a real value; unlike getDouble it rejects unparsable strings
     * and other types, so "abc" gives false even though getDouble maps it to 0.0.
     */
    public static boolean isNumber(Object o)
    {
        boolean b = false;

        // an empty string counts as a number
        if (o == null)
        {
            b = false;
        }
        else if (o instanceof Double)
        {
            b = true;
        }
        else if (o instanceof Integer)
        {
            b = true;
        }
        else if (o instanceof Boolean)
        {
            b = true;
        }
        else if (o instanceof String)
        {
            String str = (String) o;
            if (str.length() == 0) {
                b = true;
            }
            else {
                try
                 {
                         Double.parseDouble(str);
                         b = true;
                 }
                 catch (Exception e) {
                         b = false;
                 }
            }
        }
        return b;
    }


    /**
     * Both operands pass through getDouble, so add("2", true) is 2.0 + 1.0 = 3.0 and add(null, 4)
     * is 4.0.
     */
    public static Object add(Object x, Object y)
    {
        double resultdouble = getDouble(x);
        double resultdouble2 = getDouble(y);
        resultdouble += resultdouble2;

        return Double.valueOf(resultdouble);
    }


    public static Object subtract(Object x, Object y)
    {
        double resultdouble = getDouble(x);
        double resultdouble2 = getDouble(y);
        resultdouble -= resultdouble2;

        return Double.valueOf(resultdouble);
    }


    public static Object divide(Object x, Object y)
    {
        double resultdouble = getDouble(x);
        double resultdouble2 = getDouble(y);
        // A zero divisor is replaced by 0.001, so divide(5, 0) returns 5 / 0.001 = 5000.0 rather
        // than Infinity; an unparsable divisor such as "abc" also coerces to 0 and takes this
        // branch.
        if (resultdouble2 != 0.0)
        {
            resultdouble /= resultdouble2;
        }
        else
        {
            resultdouble /= 0.001;
        }

        return Double.valueOf(resultdouble);
    }


    public static Object multiply(Object x, Object y)
    {
        double resultdouble = getDouble(x);
        double resultdouble2 = getDouble(y);
        resultdouble *= resultdouble2;

        return Double.valueOf(resultdouble);
    }


    public static Object mod(Object x, Object y)
    {
        double resultdouble = getDouble(x);
        double resultdouble2 = getDouble(y);
        // Java's double remainder: the sign follows the dividend, so mod(-7, 3) is -1.0, and a
        // zero divisor yields NaN.
        resultdouble = resultdouble % resultdouble2;

        return Double.valueOf(resultdouble);
    }


    public static Object power(Object x, Object y)
    {
        double xd = getDouble(x);
        double yd = getDouble(y);
        xd = Math.pow(xd, yd);

        return Double.valueOf(xd);
    }


    /**
     * Comparisons coerce both sides, so gt("10", 9) is true and gt("abc", -1) compares 0.0 with
     * -1.0 and is also true.
     */
    public static Object gt(Object x, Object y)
    {
        double resultdouble  = getDouble(x);
        double resultdouble2 = getDouble(y);

        if (resultdouble > resultdouble2)
        {
            return Boolean.valueOf(true);
        }
        else
        {
            return Boolean.valueOf(false);
        }
    }


    public static Object gte(Object x, Object y)
    {
        double resultdouble  = getDouble(x);
        double resultdouble2 = getDouble(y);

        if (resultdouble >= resultdouble2)
        {
            return Boolean.valueOf(true);
        }
        else
        {
            return Boolean.valueOf(false);
        }
    }


    public static Object lt(Object x, Object y)
    {
        double resultdouble  = getDouble(x);
        double resultdouble2 = getDouble(y);

        if (resultdouble < resultdouble2)
        {
            return Boolean.valueOf(true);
        }
        else
        {
            return Boolean.valueOf(false);
        }
    }


    /**
     * Chooses ex2 only when the condition coerces to a positive number: Boolean true or "1" picks
     * ex2, while "true", 0, -1 or null pick ex3; the chosen branch is returned without coercion.
     */
    public static Object processIF(Object ex1, Object ex2, Object ex3)
    {
        double expression1 = getDouble(ex1);
        if (expression1 > 0.0)
        {
            return ex2;
        }
        else
        {
            return ex3;
        }
    }


    /**
     * Each operand counts as true only when it coerces above zero, so processAND(1, -5) is false.
     */
    public static Object processAND(Object ex1, Object ex2)
    {
        double expression1 = getDouble(ex1);
        double expression2 = getDouble(ex2);

        // Check if either expression is 0, if yes return 0 = false;
        if (expression1 > 0.0 && expression2 > 0.0)
        {
            return Boolean.valueOf(true);   // True
        }
        else
        {
            return Boolean.valueOf(false);  // False
        }
    }


    /**
     * invoke has no branch for NOT, so the name reaches this method through failover; zero,
     * negatives, null and unparsable strings give true.
     */
    public static Object processNOT(Object ex1)
    {
        double expression1 = getDouble(ex1);

        // Check if the expression is <= 0, if yes return true
        if (expression1 <= 0.0)
        {
            return Boolean.valueOf(true);   // True
        }
        else
        {
            return Boolean.valueOf(false);  // False
        }
    }


    public static Object processOR(Object ex1, Object ex2)
    {
        double expression1 = getDouble(ex1);
        double expression2 = getDouble(ex2);

        // Check if either expression is > 0, if yes return true, else return false
        if (expression1 > 0.0 || expression2 > 0.0)
        {
            return Boolean.valueOf(true);  // True
        }
        else
        {
            return Boolean.valueOf(false);  // False
        }
    }


    public static Object lte(Object x, Object y)
    {
        double resultdouble = getDouble(x);
        double resultdouble2 = getDouble(y);

        if (resultdouble <= resultdouble2)
        {
            return Boolean.valueOf(true);
        }
        else
        {
            return Boolean.valueOf(false);
        }
    }


    /**
     * x must not be null because equals is called on it first. Otherwise both sides must pass
     * isNumber and coerce equal: ("2", 2) gives 2.0 == 2.0 and is true; ("abc", "xyz") both coerce
     * to 0.0 but fail isNumber, so false; ("", 0) is true because isNumber accepts the empty
     * string.
     */
    public static Object isequalto(Object x, Object y)
    {
        if (x.equals(y))
        {
            return Boolean.valueOf(true);
        }
        double resultdouble = getDouble(x);
        double resultdouble2 = getDouble(y);

        if (resultdouble == resultdouble2 && isNumber(x) && isNumber(y))
        {
            return Boolean.valueOf(true);
        }
        else
        {
            return Boolean.valueOf(false);
        }
    }


    public static Object notequalto(Object x, Object y)
    {
        Boolean isEqual = (Boolean) isequalto(x, y);

        if (isEqual.booleanValue())
            {
            return Boolean.valueOf(false);
        }
        else
        {
            return Boolean.valueOf(true);
        }
    }


    public static Object processROUNDUP(Object x, Object y)
    {
        // Rounds a up to b decimal places, with b truncated to an int. Example with a = 2.341 and
        // b = 2: the point moves to 234.1, i = 234, diff = 0.1 > 0, so 235 moves back to 2.35.
        double a = getDouble(x);
        double b = getDouble(y);
        // round up at b decimal digits: move the point b places right, round up to a whole number, move it back
        a = new BigDecimal(String.valueOf(a)).movePointRight((int) b).doubleValue();

        // The cast truncates toward zero, so for a negative value such as -234.1 diff is -0.1 and
        // i = -234 is kept: -2.341 becomes -2.34.
        long i = (long) a;
        double diff = a - (1.0 * i);

        if (diff > 0.0)
        {
            return Double.valueOf(new BigDecimal(i + 1).movePointLeft((int) b).doubleValue());
        }
        else
        {
            return Double.valueOf(new BigDecimal(i).movePointLeft((int) b).doubleValue());
        }
    }


    /**
     * Null operands become empty strings; other objects are joined by toString, so (2.0, "x")
     * gives "2.0x".
     */
    public static Object processCONCATENATE(Object x, Object y)
    {
        Object xo = x;
        Object yo = y;

        if (xo == null)
        {
            xo = "";
        }

        if (yo == null)
        {
            yo = "";
        }

        return (xo.toString() + yo.toString());
    }

    /**
     * An empty or null list yields true; iteration stops at the first item that does not coerce
     * above zero.
     */
    public static Object processAND(List x)
    {
        double resultdouble = 0.0;
        boolean resultBoolean = true;

        if (x != null)
        {
            if (x.size() > 0)
            {
                ListIterator iter = x.listIterator();
                while (iter.hasNext())
                {
                    Object o = iter.next();

                    resultdouble = getDouble(o);

                    if (resultdouble > 0.0)
                    {
                        resultBoolean = true;
                    }
                    else
                {
                    resultBoolean = false;
                    break;
                }
            }
        }
        }

        return Boolean.valueOf(resultBoolean);
    }

    /**
     * An empty or null list yields false; iteration stops at the first item that coerces above
     * zero.
     */
    public static Object processOR(List x)
    {
        double resultdouble = 0.0;
        boolean resultBoolean = false;

        if (x != null)
        {
            if (x.size() > 0)
            {
                ListIterator iter = x.listIterator();
                while (iter.hasNext())
                {
                    Object o = iter.next();

                    resultdouble = getDouble(o);

                    if (resultdouble > 0.0)
                    {
                        resultBoolean = true;
                    break;
                }
                }
            }
        }

        return Boolean.valueOf(resultBoolean);
    }

    /**
     * The first item seeds min; unparsable items count as 0.0, so [3, "x", 5] gives 0.0, and an
     * empty or null list also returns 0.0.
     */
    public static Object processMIN(List x)
    {
        double resultdouble = 0.0;
        double min = 0.0;
        boolean first = true;

        if (x != null)
        {
            if (x.size() > 0)
            {
                ListIterator iter = x.listIterator();
                while (iter.hasNext())
                {
                    Object o = iter.next();
                    resultdouble = getDouble(o);
                    if (first || resultdouble < min)
                    {
                        min = resultdouble;
                        first = false;
                    }
                }
            }
        }

        return Double.valueOf(min);
    }


    /**
     * Mirrors processMIN: [3, "x", 5] gives 5.0, and an empty or null list returns 0.0.
     */
    public static Object processMAX(List x)
    {
        double resultdouble = 0.0;
        double max = 0.0;
        boolean first = true;

        if (x != null)
        {
            if (x.size() > 0)
            {
                ListIterator iter = x.listIterator();
                while (iter.hasNext())
                {
                    Object o = iter.next();
                    resultdouble = getDouble(o);
                    if (first || resultdouble > max)
                    {
                        max = resultdouble;
                        first = false;
                    }
                }
            }
        }

        return Double.valueOf(max);
    }


    /**
     * Uses only the first item and truncates it toward zero through an int cast: 3.7 gives 3.0 and
     * -3.7 gives -3.0, and values beyond the int range clamp to Integer.MAX_VALUE or MIN_VALUE.
     */
    public static Object processInt(List x)
    {
        double intdouble = 0.0;

        if (x != null)
        {
            if (x.size() > 0)
            {
                Object o = x.get(0);

                intdouble = getDouble(o);
                intdouble = (int)intdouble;
            }
        }

        return Double.valueOf(intdouble);
    }

    /**
     * Same rounding as processROUNDUP; the list form processRoundup calls this one.
     */
    public static Object roundup(Object x, Object y)
    {
        double a = getDouble(x);
        double b = getDouble(y);
        // round up at b decimal digits: move the point b places right, round up to a whole number, move it back
        a = new BigDecimal(String.valueOf(a)).movePointRight((int) b).doubleValue();

        long i = (long) a;
        double diff = a - (1.0 * i);

        if (diff > 0.0)
        {
            return Double.valueOf(new BigDecimal(i + 1).movePointLeft((int) b).doubleValue());
        }
        else
        {
            return Double.valueOf(new BigDecimal(i).movePointLeft((int) b).doubleValue());
        }
    }

    public static Object processRoundup(List x)
    {
        double roundupdouble = 0.0;

        if (x != null)
        {
            // Exactly two items give the value and the decimal places; any other count uses only
            // the first item with 0 places, so 2.1 becomes 3.0, and an empty list throws
            // IndexOutOfBoundsException from get(0).
            if (x.size() == 2)
            {
                return roundup(x.get(0), x.get(1));
            }
            else
            {
                return roundup(x.get(0), null);
            }
        }

        // Only a null list reaches this default of 0.0.
        return Double.valueOf(roundupdouble);
    }

    /**
     * Rounding down is the same truncation toward zero as INT, so -3.7 gives -3.0.
     */
    public static Object processRoundDown(List x)
    {
        return processInt(x);
    }


    /**
     * Joins all items by toString with no separator; a null item throws NullPointerException,
     * unlike in the two-argument processCONCATENATE.
     */
    public static Object processConcatenate(List x)
    {
        StringBuffer buf = new StringBuffer();

        if (x != null)
        {
            if (x.size() > 0)
            {
                ListIterator iter = x.listIterator();
                while (iter.hasNext())
                {
                    Object o = iter.next();
                    buf.append(o.toString());
                }
            }
        }

        return buf.toString();
    }


    // Returns the value of the named variable, or an empty string if it is not set.
    public static Object processVAR(Object x)
    {
        // A missing key and a key mapped to null both give "".
        if (variables.get(x) == null)
        {
            return "";
        }

        return variables.get(x);
    }


    /**
     * Print hook for the parser; currently does nothing.
     */
    public static void doPrint(String text)
    {
    }


    // Looks up a slot value in the symbol table; a missing value yields an empty string.
    public static Object getSlot(symbolTable scope, Object source, List path) throws cciException
    {
        // The source becomes a slot name through toString, and the scope resolves it along path; a
        // null result becomes "", which later coerces to 0.0.
        Object value = scope.getSlot(source.toString(), path);

        if (value == null)
        {
            value = "";
        }

        return value;
    }

    /**
     * Order matters: VAR is tested before the EXTF_ prefix and before every built-in name, and
     * names that match nothing fall through to failover.
     */
    public static Object invoke(String functionName, List args,
                                symbolTable scope, List path)
        throws RecognitionException, cciException
        {
        if (functionName.equalsIgnoreCase("VAR"))
        {
            // VAR without arguments returns null instead of a value.
            if (args == null || args.size() == 0)
            {
                return null;
            }
            return getSlot(scope, args.get(0).toString(), path);
        }
        else if (isExternalFunction(functionName))
        {
            // The EXTF_ test is case-sensitive, unlike the other names, so "extf_x" is not treated
            // as external and ends in failover.
            return scope.invoke(functionName, args, path);
        }
        else if (functionName.equalsIgnoreCase("MAX"))
        {
            return processMAX(args);
        }
        else if (functionName.equalsIgnoreCase("MIN"))
        {
            return processMIN(args);
        }
        else if (functionName.equalsIgnoreCase("AND"))
        {
            return processAND(args);
        }
        else if (functionName.equalsIgnoreCase("OR"))
        {
            return processOR(args);
        }
        else if (functionName.equalsIgnoreCase("CONCATENATE"))
        {
            return processConcatenate(args);
        }
        else if (functionName.equalsIgnoreCase("ROUNDUP"))
        {
            return processRoundup(args);
        }
        else if (functionName.equalsIgnoreCase("ROUNDDOWN"))
        {
            return processRoundDown(args);
        }
        else if (functionName.equalsIgnoreCase("INT"))
        {
            return processInt(args);
        }
        else if (functionName.equalsIgnoreCase("IF"))
        {
            // IF needs exactly three arguments; any other count gives null.
            if (args == null || args.size() != 3)
            {
                return null;
            }
            return processIF(args.get(0), args.get(1), args.get(2));
        }

        // For example "not" becomes processNOT with one Object parameter; functions whose process
        // method takes a List, such as MAX, are reachable only through the branches above.
        return failover(functionName, args, scope, path);
    }


    // Fallback for functions not handled above: reflectively invokes the static method
    // named "process" + upper-cased function name, taking one Object per argument.
    public static Object failover(String functionName, List args,symbolTable scope, List path) throws RecognitionException
    {
        Object returnval = null;

        int argssize = 0;
        Class param[] = null;

        Object argsarr[] = null;

        System.out.println("args="+args);

        if (args != null)
        {
            argssize = args.size();
            if (argssize > 0)
            {
                // getMethod needs one Object class per argument, so only process methods whose
                // parameters are all Object can match.
                param = new Class[argssize];
                argsarr = args.toArray();

                for (int x = 0; x < argssize; x++)
                {
                    param[x] = objectClass == null ? (objectClass = loadClass( "java.lang.Object")) : objectClass;
                }
            }
        }

        Class ownclass = processorClass == null ? (processorClass = loadClass( "com.pelmenix.utils.antlr.Processor")) : processorClass;
        String method_name = "process" + functionName.toUpperCase();

        System.out.println("Invoking " + method_name);
        Method functionMethod = null;
        try
        {
            // With no arguments param stays null, which getMethod treats as an empty parameter
            // list, so a no-argument process method is looked up.
            functionMethod = ownclass.getMethod(method_name, param);
            returnval = functionMethod.invoke(null, argsarr);
        }
        catch (Exception e)
        {
            System.out.println("error invoking: " + e);
            e.printStackTrace();
            // A missing method, a wrong argument count and an exception thrown inside the called
            // method all surface as one RecognitionException that names the function and the
            // argument count.
            throw new RecognitionException("Problems invoking function " + functionName +
                                           " with " + argssize + " arguments: " + e);
        }

        return returnval;
    }

    /**
     * True only when the name starts with EXTF_, matched case-sensitively; null gives false.
     */
    private static boolean isExternalFunction(String functionName)
    {
        boolean result = false;
        if (functionName != null)
        {
            if (functionName.indexOf("EXTF_") == 0)
            {
                result = true;
            }
        }

        return result;
    }


    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, an unchecked Error, so callers need
     * not declare it.
     */
    static Class loadClass(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch (ClassNotFoundException classnotfoundexception)
        {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

}
