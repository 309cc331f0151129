package com.welvibex.nativesso;

/**
 * Holds the available SE IDMS Environment types
 *
 */
public class Environments {

    /**
     *  Development environment
     */
    public final static int ENV_DEV = 0;

    /**
     *  UAT environment
     */
    public final static int ENV_UAT = 1;

    /**
     *  Pre-Production environment
     */
    public final static int ENV_PREPROD = 2;

    /**
     *  Production environment
     */
    public final static int ENV_PROD = 3;
}
