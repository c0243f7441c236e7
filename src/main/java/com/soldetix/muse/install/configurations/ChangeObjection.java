/*
 * Carries one objection raised by a product configurator against a change made by another product:
 * which product made the change (generator), which property changed, which product objects, and
 * text for the problem and the proposed fix. resolve hands the objection back to the objecting
 * product's configurator through the ConfigurationManager registry.
 */
package com.soldetix.muse.install.configurations;

/**
 * Represents an objection raised by a product configurator against a
 * configuration change made by another product.
 *
 */
public class ChangeObjection
{

    private int museProductToConfigure;
    private String problemDescr;
    private String solutionDescr;

    private int generator;
    private String changedProperty;


    public ChangeObjection(int generator, String changedProperty,
                           int museProductToConfigure, String problem, String resolutionProposed)
    {
        this.generator = generator;
        this.changedProperty = changedProperty;
        this.museProductToConfigure = museProductToConfigure;
        problemDescr = problem;
        solutionDescr = resolutionProposed;
    }



    /**
     * gets the id of the MUSE product to configure
     */
    public int getMuseProductToConfigure()
    {
        return museProductToConfigure;
    }

    /**
     * get the problem description
     */
    public String getProblemDescr()
    {
        return problemDescr;
    }

    /**
     * gets the solution description
     */
    public String getSolutionDescr()
    {
        return solutionDescr;
    }
    
    public boolean resolve() throws ConfigurationException
    {
        ConfigurationManager cfgMng = ConfigurationManager.getConfigurationManager();
        // The objecting product is looked up by id, so it must already be registered with the
        // manager; an unknown id yields null and the next call throws NullPointerException.
        ProductConfigurator configurator = cfgMng.getProductConfigurator(museProductToConfigure);
        configurator.resolveChangeObjection(this);
        // The configurator's own boolean result is not passed on; true is returned whenever that
        // call completes without throwing.
        return true;
    }

    public String getChangedProperty()
    {
        return changedProperty;
    }

    public void setChangedProperty(String changedProperty)
    {
        this.changedProperty = changedProperty;
    }

    public int getGenerator()
    {
        return generator;
    }

    public void setGenerator(int generator)
    {
        this.generator = generator;
    }

}
