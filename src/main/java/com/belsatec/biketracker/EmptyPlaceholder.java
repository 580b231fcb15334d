/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.belsatec.biketracker;

class EmptyPlaceholder {

}
