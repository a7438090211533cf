package state;

/**
 * Type of the view states a saved layout state keeps; its class loader reads them back from a
 * parcel.
 */
public class ViewState {
}
