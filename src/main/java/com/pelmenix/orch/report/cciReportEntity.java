/*
 * Describes one entity reference in a report: which entity to read, which of its slots to take,
 * and optionally which resolver class computes the value. load fills the six string properties
 * from the attributes of an element node, and toXML writes the same attributes back, so the two
 * methods must stay in step. resolve hands the work to a resolver created on first use and reuses
 * it on every later call. The resolver is either the class named by the RESOLVER attribute or the
 * default cciReportEntityResolver.
 */
package com.pelmenix.orch.report;

import com.pelmenix.orch.cciCache;
import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.parser.ElementNode;

public class cciReportEntity {

    /**
     * Element name written by toXML; load does not check it, so the caller chooses which node to
     * pass in.
     */
    public static final String NODE_NAME="RENTITY";
    public static final String defaultSlot = "selection";
    
    private String entity="";
    private String composite="";
    private String name="";
    /**
     * Starts as the default slot; an empty value set later still reads back as defaultSlot through
     * getSlot.
     */
    private String slotName=defaultSlot;
    private String customResolver="";
    /**
     * Created lazily by getResolverInstance and then kept, so changing customResolver after the
     * first resolve call has no effect on later calls.
     */
    private cciReportEntityResolver resolver=null;
    private String resolverParam="";

    public cciReportEntity(ElementNode entityNode) throws cciException {
        load(entityNode);
    } 

    public cciReportEntity() {
    }  

    /* ---------------------------------------------------------------------------------
     * setters and getters
     * ---------------------------------------------------------------------------------
     */

    public String getCustomResolver() {
        return customResolver;
    }

    public void setCustomResolver(String customResolver) {
        this.customResolver = customResolver;
    }

    public String getResolverParam() {
        return resolverParam;
    }

    public void setResolverParam(String resolverParam) {
        this.resolverParam = resolverParam;
    }

    public String getSlot() {
        if (slotName.length() == 0) {
            return defaultSlot;
        }
        return slotName;
    }

    public void setSlot(String slotName) {
        this.slotName = slotName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEntity() {
        return entity;
    }

    public String getComposite() {
        return composite;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public void setComposite(String composite) {
        this.composite = composite;
    }

    /* ---------------------------------------------------------------------------------
     * private methods
     * ---------------------------------------------------------------------------------
     */

    private cciReportEntityResolver getResolverInstance() throws cciException {
        // Custom class names of five characters or fewer, including the empty default, fall back
        // to the standard resolver.
        if (resolver == null) {
            if (customResolver.length() > 5 ) {
                try {
                    
                    // The named class must be on the classpath, have a public no-argument
                    // constructor and be a cciReportEntityResolver; a failing lookup, constructor
                    // or cast is caught below and rethrown as cciException.
                    resolver = (cciReportEntityResolver) Class.forName(customResolver).newInstance();
                }
                catch (Exception e) {
                    throw new cciException("Error creating custom report entity resolver :"+customResolver, e);
                }
            }
            else {
                resolver = new cciReportEntityResolver();
            }
        }
        
        return resolver;
    }
    
    /* ---------------------------------------------------------------------------------
     * XML serialization
     * ---------------------------------------------------------------------------------
     */

    public String toXML() throws cciException {

        String xml="";
        try {
            // Produces one tab-indented, self-closing line; slot is written through getSlot, so an
            // empty slot is saved under the default name.
            xml += "\t<"+NODE_NAME+" "+
            ElementNode.attr("NAME",this.getName())+
            ElementNode.attr("ENTITY",this.getEntity())+
            ElementNode.attr("COMPOSITE", this.getComposite())+
            ElementNode.attr("SLOT", this.getSlot())+
            ElementNode.attr("RESOLVER", this.getCustomResolver())+
            ElementNode.attr("RESOLVER_PARAM", this.getResolverParam())+
            " "+"/>\n";
        }
        catch (Exception e) {
            throw new cciException(e);
        }
        
        return xml;
    }

    /* ---------------------------------------------------------------------------------
     * loading from XML node
     * ---------------------------------------------------------------------------------
     */

    public void load(ElementNode entityNode) throws cciException {

        try {
            // Each attribute is copied as getAttribute returns it, and any failure while reading
            // is wrapped in cciException; an already cached resolver is not cleared.
            this.setName(entityNode.getAttribute("NAME"));
            this.setEntity(entityNode.getAttribute("ENTITY"));
            this.setComposite(entityNode.getAttribute("COMPOSITE"));
            this.setSlot(entityNode.getAttribute("SLOT"));
            this.setCustomResolver(entityNode.getAttribute("RESOLVER"));
            this.setResolverParam(entityNode.getAttribute("RESOLVER_PARAM"));            
            }
        catch (Exception e) {
            throw new cciException(e);
        }
        
    }
    
    /* ---------------------------------------------------------------------------------
     * entity resolver methods
     * ---------------------------------------------------------------------------------
     */

    public String resolve(cciCache instance) throws cciException {
        // The resolver receives both the cache and this entity so it can read the entity and slot
        // names from it.
        return this.getResolverInstance().resolve(instance,this);
    }


}
