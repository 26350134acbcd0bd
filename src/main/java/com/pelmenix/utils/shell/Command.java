/*
 * Runs an interactive read-and-evaluate loop on an IOManager, passing each input line to a
 * pluggable EventProcessor and printing the result. The processor class name comes from a default,
 * an optional XML config read by load_params, or a "&change_processor" line. The class is
 * instantiated by reflection through its no-argument constructor. main loads the config if one is
 * given, creates the processor, then calls execute, which returns once input ends or an exit word
 * is entered.
 */
package com.pelmenix.utils.shell;

import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.io.IOManager;
import com.pelmenix.utils.parser.ElementNode;
import com.pelmenix.utils.parser.XMLParser;

import java.util.StringTokenizer;

/**
 * Simple command processor.  Passes input to EventProcessor.
 */
public class Command {

   // variables ------------------------------------------------------------------------
   private EventProcessor event_processor = null;
   private String prompt = "PROMPT$";
   private String processor = "com.pelmenix.orch.engine.Engine";

   public void set_event_processor(EventProcessor ep) {
      this.event_processor = ep;
   }

   public void set_prompt(String prompt){

   }

   public void set_processor(String proc) {
      this.processor = proc;
   }

   public EventProcessor get_event_processor() {
      return event_processor;
   }

   public String get_prompt(){
      return this.prompt;
   }

   public String get_processor(){
      return this.processor;
   }

   public void execute()  {
      IOManager io = new IOManager();
      String s = "", out_str = "";
      Object _out;
      io.writeLine(prompt);
      boolean proceed = true;
      while (proceed) {
         s = io.readLine();
         // End of input (null) and the six exact spellings of exit and quit stop the loop; there
         // is no trimming or case folding, so "Exit" is sent to the processor.
         if (s == null || s.equals("exit") || s.equals("<exit>") || s.equals("(exit)") ||
             s.equals("quit") || s.equals("<quit>") || s.equals("(quit)")) {
            proceed = false;
         }
         else if (s.equals("")) {
            io.writeLine("\n\n");
            io.writeLine(prompt);
         }
         else if (s.indexOf("&change_processor") == 0 ) {
            try {
               StringTokenizer _xtok = new StringTokenizer(s," ");
               processor = _xtok.nextToken(); // &change_processor
               processor = _xtok.nextToken(); // className
               set_event_processor((EventProcessor)Class.forName(processor).newInstance());
               io.writeLine("\n");
               io.writeLine("Changed Processor to " + processor);
               io.writeLine(prompt);
               io.writeLine("\n\n");
               io.writeLine(prompt);

            } catch (Exception e) { System.out.println("Unable to load processor " + processor); }
         }
         else {
            try {
               // Any exception while processing is printed and the loop keeps reading, so one bad
               // line does not end the session.
               _out = event_processor.process_expression(s);
               if (_out != null) {
                  out_str = _out.toString();
                  io.writeLine(out_str);
               }
               io.writeLine("\n\n");
               io.writeLine(prompt);
            }
            catch (Exception e) {
               e.printStackTrace();
            }

         }
      }// while(proceed)
   }// execute()

   public void load_params(String filename) throws cciException {
    try{
      XMLParser parser = new XMLParser(filename,true,"file");;
      ElementNode node = parser.getRoot();
      // Both values come from attributes of the root element; any failure, including an unreadable
      // file, is wrapped in cciException.
      prompt = node.getAttribute("PROMPT");
      processor = node.getAttribute("PROCESSOR");
      }
      catch(Exception e){ throw new cciException(e,"Command :: Problem loading "+filename); }
   }

   static public void main(String [] argv) {
      Command cc = new Command();
      // The first argument, if present, names the config file; without it the default prompt and
      // processor are used.
      try { if (argv.length > 0 && argv[0]!=null) cc.load_params(argv[0]);
            cc.set_event_processor((EventProcessor)Class.forName(cc.get_processor()).newInstance()); // default processor
            cc.execute();
      }
      catch(Exception e) { System.out.println("Unable to load " + (argv.length > 0 ? argv[0] : cc.get_processor()));
                           e.printStackTrace();
      }

   }
}
