/*
 * Declares one method that fills the members of a given TripRecordingService.
 */
package com.syterex.app.service;

public interface TripRecordingService_GeneratedInjector {
  void injectTripRecordingService(TripRecordingService tripRecordingService);
}
