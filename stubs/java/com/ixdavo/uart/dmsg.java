// Stand-in for the vendor UART SDK's com.ixdavo.uart.dmsg (not available): the control-message
// channel to the vendor's local daemon, which does not exist here, so to() sends nothing.
package com.ixdavo.uart;

public class dmsg {

	public void to(String path, String body) {
	}
}
