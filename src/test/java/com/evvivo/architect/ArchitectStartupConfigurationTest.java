/*
 * Checks the defaults and setters of ArchitectStartupConfiguration. The key starts empty, an
 * origin outside the four named constants reads back as the default, and features start as geo
 * plus image tracking.
 */
package com.evvivo.architect;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ArchitectStartupConfigurationTest {

	@Test
	public void keyIsKeptAsGivenAndOnlyValidOriginsAreKept() {
		final ArchitectStartupConfiguration config = new ArchitectStartupConfiguration();
		assertEquals("", config.getLicenseKey());
		config.setLicenseKey("given key");
		// The key stored by setLicenseKey is expected back unchanged from getKey.
		assertEquals("given key", config.getKey());

		assertEquals(ArchitectStartupConfiguration.ORIGIN_DEFAULT, config.getOrigin());
		for (final String origin : new String[] {ArchitectStartupConfiguration.ORIGIN_PHONEGAP, ArchitectStartupConfiguration.ORIGIN_TITANIUM,
				ArchitectStartupConfiguration.ORIGIN_XAMARIN, ArchitectStartupConfiguration.ORIGIN_DEFAULT}) {
			config.setOrigin(origin);
			assertEquals(origin, config.getOrigin());
		}
		config.setOrigin("UNITY");
		assertEquals(ArchitectStartupConfiguration.ORIGIN_DEFAULT, config.getOrigin());

		// Features are bit flags combined with |, and setFeatures replaces the whole mask rather
		// than adding to it.
		assertEquals(ArchitectStartupConfiguration.Features.Geo | ArchitectStartupConfiguration.Features.ImageTracking, config.getFeatures());
		config.setFeatures(ArchitectStartupConfiguration.Features.InstantTracking);
		assertEquals(ArchitectStartupConfiguration.Features.InstantTracking, config.getFeatures());
	}
}
