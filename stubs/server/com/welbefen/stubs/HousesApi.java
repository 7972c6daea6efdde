/*
 * Stand-in for the smart-home backend: the endpoints of this area (see Backend).
 */
package com.welbefen.stubs;

final class HousesApi {

	static void register(Backend backend) {
	}
}
