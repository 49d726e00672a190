/*
 * Reuses F's file and asset serving unchanged under a separate class name.
 */
package mdmt.sabp;

public final class FP
        extends F {}
