/*
 * Public interface with no members, so implementing it adds no methods.
 */
package com.belsatec.biketracker;

public interface MarkerInterface {

}
