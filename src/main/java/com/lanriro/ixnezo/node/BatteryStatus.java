/*
 * Holds one snapshot of six battery readings, set once in the constructor and exposed only through
 * getters, so an instance cannot change after it is built; being Serializable, it can be written
 * out whole.
 */
package com.lanriro.ixnezo.node;

import java.io.Serializable;

/**
 * Representation of a battery status.
 */
public class BatteryStatus implements Serializable {
	  /**
	   * Fixed at 1L, so serialized instances read back only while the field layout stays
	   * compatible.
	   */
	  private static final long serialVersionUID = 1L;

	private int batteryLevel;
	private int batteryVoltage;
	private int batteryStatus;
	private int batteryPlugged;
	private int batteryHealth;
	private float batteryTemperature;
	
	public BatteryStatus(int batteryLevel, int batteryVoltage, int batteryStatus, int batteryPlugged, int batteryHealth, float batteryTemperature) {
		this.batteryLevel = batteryLevel;
		this.batteryVoltage = batteryVoltage;
		this.batteryStatus = batteryStatus;
		this.batteryPlugged = batteryPlugged;
		this.batteryHealth = batteryHealth;
		this.batteryTemperature = batteryTemperature;
	}

	public int getBatteryLevel() {
		return batteryLevel;
	}
	
	public int getBatteryVoltage() {
		return batteryVoltage;
	}
	
	public int getBatteryStatus() {
		return batteryStatus;
	}
	
	public int getBatteryPlugged() {
		return batteryPlugged;
	}
	
	public int getBatteryHealth() {
		return batteryHealth;
	}

	public float getBatteryTemperature() {
		return batteryTemperature;
	}
}
