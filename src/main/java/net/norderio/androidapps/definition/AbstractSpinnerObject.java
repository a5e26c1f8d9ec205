package net.norderio.androidapps.definition;

/**
 * Abstract class for entries of a spinner.
 */
public abstract class AbstractSpinnerObject {

}
