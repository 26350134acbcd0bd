/*
 * Holds one spreadsheet cell: its source text, its computed number or string, its display format
 * and a resolved flag, with behaviour chosen by an integer type. Types 0 and 1 take their value
 * directly from the contents, and type 2 renders as an editable text box. Types 3, 4 and 5 treat
 * the contents as an expression: updateXrefs records which variables it reads, generateSource
 * turns it into a branch of generated code, and resolve fetches the result from the instance's
 * compiled model function. toXML and load store the definition, while toInstanceXML and
 * loadInstanceXML store per-instance values.
 */
package com.pelmenix.components.spreadsheet;

import com.pelmenix.cpl.cciCompiledFunction;
import com.pelmenix.orch.cciCache;
import com.pelmenix.orch.cciInstance;
import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.formatter.formatter;
import com.pelmenix.utils.parser.ElementNode;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

public class cciSheetCell implements Serializable,Cloneable {
  private String name="";
  private String contents="";
  private double doubleValue=0;
  private String stringValue="";
  private boolean resolved=false;
  private int type=1;
  private int format=formatter.CURRENCY;
  private int decimals=2;
  private String sizeDescriptor="";

  public cciSheetCell() {};
  
  public String toInstanceXML(String name) throws cciException {
    try {
     String ret = "";

     ret+="<CELL ";
     ret+=ElementNode.attr("NAME",name);
     ret+=ElementNode.attr("CONTENTS",getContents());
     ret+=ElementNode.attr("DOUBLEVALUE",doubleValue+"");
     ret+=ElementNode.attr("STRINGVALUE",stringValue);
     ret+="/>\n";
     return ret;
    } catch (Exception e) {
      throw new cciException("Unable to generate XML",e);
    }
  }   

  public void loadInstanceXML(ElementNode node) throws cciException {
    try {
     // Types 0 and 1 keep the contents from their definition. Only types 2 and above take their
     // contents and stored values from the instance, and a bad DOUBLEVALUE leaves the previous
     // number in place.
     if (type>1) {
      setContents(node.getAttribute("CONTENTS"));
      try {doubleValue=Double.parseDouble(node.getAttribute("DOUBLEVALUE"));} catch (Exception e) {};
      try {stringValue=node.getAttribute("STRINGVALUE");} catch (Exception e) {};
     }
     resolved=true;     
    } catch (Exception e) {
      throw new cciException("XML Format Error for SHEETCELL",e);
    }
  }
  
  public void setContents(String s) {contents=s;}
  public String getContents() {return contents;}
  
  public void setName(String s) {name=s;}
  public String getName() {return name;}
  
  public void setResolved(boolean b) {resolved=b;}
  public boolean getResolved() {return resolved;}
  
  /**
   * Types 1 and 4 report NaN as "0.0", while type 5 returns the raw number, so a NaN there prints
   * as "NaN".
   */
  public String getValue() {
    if (type==0) {
      return contents;
    } else if (type==1) {
      if (Double.isNaN(doubleValue)) return "0.0";
      return doubleValue+"";
    } else if (type==2) {
      return contents;
    } else if (type==3) {
      return stringValue;
    } else if (type==4) {
      if (Double.isNaN(doubleValue)) return "0.0";
      return doubleValue+"";
    } else if (type==5) {
      return ""+doubleValue;
    } else return "";
  }
  
  
  
  public void setDoubleValue(double d) { doubleValue=d;}

  public String getFormattedValue(String name) {
    if (type==0) {
      return contents;
    } else if (type==1) {
      if (contents.equals("")) return contents;
      if (Double.isNaN(doubleValue)) return "NaN";
      return formatter.format(doubleValue,format,decimals);
    } else if (type==2) {
      return "<INPUT TYPE=TEXTBOX NAME=\""+name+"\" VALUE=\""+formatter.escapeHtml(contents)+"\">";
    } else if (type==3) {
      return stringValue;
    } else if (type==4) {
      if (Double.isNaN(doubleValue)) return formatter.format(0.0,format,decimals);
      return formatter.format(doubleValue,format,decimals);
    } else if (type==5) {
      return "";
    } else return "";
  }

  public int getType() {return type;}
  public void setType(int i) {type=i;}

  public String getSize() {return sizeDescriptor;}
  public void setSize(String s) {sizeDescriptor=s;}

  public int getFormat() {return format;}
  public void setFormat(int i) {format=i;}
  public int getDecimals() {return decimals;}
  public void setDecimals(int i) {decimals=i;}

  public void updateXrefs(String name, HashMap xRefs, List varNames) {
    // Each variable token in a formula cell appends ":"+name to that variable's entry, so xRefs
    // maps each variable to the cells that read it. For contents "a+b*2" in cell C3, with a
    // already at ":C1", a becomes ":C1:C3" and b becomes ":C3". A variable used twice is appended
    // twice.
    if (type==3 || type==4 || type==5) {
      String xRef = "";

      StringTokenizer st = new StringTokenizer(contents,";+-/* <>^(){}[].,?&|=!%@#$\\");
      while (st.hasMoreTokens()) {

        String s = st.nextToken();
        if (varNames.indexOf(s)>=0) {
          xRef = (String)xRefs.get(s);
          if (xRef==null) xRef = "";
          xRefs.put(s,xRef+":"+name);
        }

        // Tokens that begin with getValue or getStringValue mark a dependency on something outside
        // the sheet, recorded under the EXTERNAL key.
        if (s.indexOf("getValue")==0 || s.indexOf("getStringValue")==0) {
          xRef = (String)xRefs.get("EXTERNAL");
          if (xRef==null) xRef = "";
          xRefs.put("EXTERNAL",xRef+":"+name);
        }

      }
      
    }
  }
  
  public void resolve(String name, cciSpreadsheet sheet, cciCache cache) throws cciException {
    Object o = null;
    
    // Only formula cells inside an instance are evaluated; every other cell is simply marked
    // resolved at the end.
    if ((type==3 || type==4 || type==5) && cache instanceof cciInstance) {

      cciInstance instance = (cciInstance)cache;
      cciCompiledFunction f = instance.modelFunction();

      if (f!=null) {
        o = f.resolveString(sheet.getId(), name);
      } else {
        System.out.println("Model function is null");
      }
      
      if (o!=null) {
        if (type==3 && o instanceof String) {
          String s = (String)o;
          // Only a changed value queues the cell, under the passed name and also under its own
          // name when that is set, so resolving a stable value adds no pending work. A result of
          // the wrong kind is ignored.
          if (!stringValue.equals(s)) {
            stringValue=s;
            sheet.addPending(name);
            if (getName()!=null && !getName().equals(""))
             sheet.addPending(getName());
          }
        }
        if ((type==4 || type==5) && o instanceof Double) {
          double d = ((Double)o).doubleValue();
          if (d!=doubleValue) {
            doubleValue=d;
            sheet.addPending(name);
            if (getName()!=null && !getName().equals(""))
             sheet.addPending(getName());
          }
        }
      } else {
        System.out.println("Return object is null");
      }
    }
    resolved=true;
  }
  
  public void resetContents(String newContents, String name, cciSpreadsheet sheet, cciCache cache) {
      // The cell is queued only when the text actually changes, and the resolved flag is left as
      // it is.
      if (!newContents.equals(contents)) {
        contents=newContents;
        sheet.addPending(name);
      }
  }
  
  public String generateSource(cciSpreadsheet sheet, String id, String name, List varNames) {
    StringBuffer tag = new StringBuffer(1000);
    tag.append("\n // TAG=" + id + ":"+name+"\n");
    
    StringBuffer ret = new StringBuffer(1000);
    boolean isGetValue = false;
    
    if (type==4 || type==5  || type==3) {
      // Delimiters come back as tokens too, so the expression is rebuilt character for character
      // with only the variable names replaced.
      StringTokenizer st = new StringTokenizer(contents,";+-/* <>^(){}[].,?&|=!%@#$\\",true);

      if (type==3) ret.append("if (param.equals(\""+name+"\")) {String s = ");
      else ret.append("if (param.equals(\""+name+"\")) {double d = ");        

      while (st.hasMoreTokens()) {
        String s = st.nextToken();
        if (varNames.indexOf(s)>=0) {
          int thisType = -1;
          // A referenced variable becomes a slot read that matches its cell's type: types 3 and 0
          // use getSlot, types 1, 2, 4 and 5 use getSlotNumber, and a name with no mapped cell is
          // copied through unchanged.
          cciSheetCell cell = (cciSheetCell)sheet.getVarMappings().get(s);
          if (cell!=null) thisType = cell.getType();
          
          // Map referenced cells to slot lookups by their type
          if (thisType==3 || thisType==0) {
            ret.append("getSlot(getComposite(id),\""+id+"\",\"cell_"+s+"\")");
          } else if (thisType==1 || thisType==4 || thisType==5 || thisType==2) {
            ret.append("getSlotNumber(getComposite(id),\""+id+"\",\"cell_"+s+"\")");
          } else {
            ret.append(s);
          }
          isGetValue = false;
        } else if (s.equals("getValue") || s.equals("getStringValue"))  {
          ret.append(s);
          isGetValue = true;
        } else if (s.equals("(")) {
          ret.append(s);
          // Right after getValue or getStringValue, the opening bracket gets getComposite(id)
          // inserted as the first argument, so getValue("x") becomes
          // getValue(getComposite(id),"x"). Any token in between, even a space, cancels this.
          if (isGetValue) {
            ret.append("getComposite(id),");
          }
          isGetValue=false;
        } else {
          ret.append(s);
          isGetValue = false;
        }
      }
      
      if (type==3) ret.append("; return s;} else\n");
      else ret.append("; return new Double(d);} else\n ");        

    }
    
    // The tag line ends up both before and after the branch. For a type 4 cell C3 in sheet S1 with
    // contents "a*2", where a is a type 1 cell, the branch reads if (param.equals("C3")) {double d
    // = getSlotNumber(getComposite(id),"S1","cell_a")*2; return new Double(d);} else. Other types
    // yield only the two tag lines.
    return tag.append(ret.append(tag.toString()).toString()).toString();
  }  

  
  public String toXML() throws cciException {
    try {
     String ret = "";

     ret+="<CELL ";
     ret+=ElementNode.attr("CONTENTS",getContents());
     ret+=ElementNode.attr("TYPE",type+"");
     ret+=ElementNode.attr("FORMAT",format+"");
     ret+=ElementNode.attr("SIZE",sizeDescriptor);
     ret+=ElementNode.attr("DECIMALS",decimals+"");
     ret+=ElementNode.attr("NAME",getName());
     ret+=">\n";
     ret+="</CELL>\n";
     return ret;
    } catch (Exception e) {
      throw new cciException("Unable to generate XML",e);
    }
  }   

  /**
   * Object.clone copies every field; all of them are primitives or immutable strings, so the copy
   * shares no mutable state.
   */
  public cciSheetCell clonethis() {
    try {
     return (cciSheetCell)clone();
    } catch (CloneNotSupportedException e) {
      return null;
    }
  }
   
  public void load(ElementNode node) throws cciException {
      try {
        setContents(node.getAttribute("CONTENTS"));
        setName(node.getAttribute("NAME"));
        // An unparsable TYPE, FORMAT or DECIMALS keeps the current value instead of failing the
        // whole load.
        try {type=Integer.parseInt(node.getAttribute("TYPE"));} catch (Exception e) {};
        try {format=Integer.parseInt(node.getAttribute("FORMAT"));} catch (Exception e) {};
        try {decimals=Integer.parseInt(node.getAttribute("DECIMALS"));} catch (Exception e) {};
        setSize(node.getAttribute("SIZE"));

        if (type==0) {
          stringValue = contents;
          resolved=true;            
        }
        if (type==1) {
          try{
            // Resolved is set before parsing, so a type 1 cell with non-numeric contents still
            // counts as resolved while keeping its previous number.
            resolved=true;
            doubleValue=Double.parseDouble(contents);
          }catch (Exception e) {};
        }
      } catch (Exception e) {
        throw new cciException("XML Format Error for SHEET cell",e);
      }   
    }

}
