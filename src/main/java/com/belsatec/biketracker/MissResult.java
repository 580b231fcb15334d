/*
 * Declares three result kinds, NONE, NORMAL and INSTRUCTION, with no fields or behavior.
 */
package com.belsatec.biketracker;

enum MissResult {
	NONE,
	NORMAL,
	INSTRUCTION;
}
