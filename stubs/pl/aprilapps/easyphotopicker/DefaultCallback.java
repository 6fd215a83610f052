/*
 * Stand-in for EasyImage's DefaultCallback (see EasyImage.java): the callbacks the app implements.
 */
package pl.aprilapps.easyphotopicker;

public abstract class DefaultCallback implements EasyImage.Callbacks {
}
