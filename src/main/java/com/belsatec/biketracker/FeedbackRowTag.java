/*
 * Empty type, used only as the second parameter of the feedback row holder's constructor.
 */
package com.belsatec.biketracker;

class FeedbackRowTag {
}
