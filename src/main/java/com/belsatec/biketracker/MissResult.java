package com.belsatec.biketracker;

enum GuideMode {
	NONE,
	NORMAL,
	INSTRUCTION;
}
