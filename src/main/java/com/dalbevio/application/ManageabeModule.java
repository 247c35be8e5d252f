package com.dalbevio.application;

/**
 * Interface for a admin module
 * 
 * 
 */
public interface ManageabeModule
{
    /**
     * Process an administration option
     * 
     * @param option The option to process
     */
    void process( String option );
}
