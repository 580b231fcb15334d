/*
 * Empty type, used only as the second parameter of the route row holder's constructor.
 */
package com.belsatec.biketracker;

class RouteRowTag {
}
