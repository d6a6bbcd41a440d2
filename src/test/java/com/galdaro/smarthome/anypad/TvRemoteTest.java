/*
 * Drives the TV remote page end to end: an IR device joins, a TV appliance is bound to it with
 * learned codes, and each button click must send a frame holding that button's learned code and
 * the IR device's 4b5c.
 */
package com.galdaro.smarthome.anypad;

import com.galdaro.gateway.bean.DeviceBean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TvRemoteTest {

	private HomeHost host;

	/**
	 * Cleans up whether or not the test got as far as building a host: a built host is stopped,
	 * otherwise AppTestSupport resets the app state directly.
	 */
	@After
	public void tearDown() {
		if (host != null) {
			host.stop();
		} else {
			AppTestSupport.reset();
		}
	}

	/** FragmentVedio: a TV's buttons play the codes learned for them on its IR device. */
	@Test
	public void tvButtonSendsItsLearnedCode() throws Exception {
		host = new HomeHost();
		DeviceBean ir = host.join("13", 1, "4b5c", "红外伴侣1");
		int tv = host.appliance("客厅电视", ir, 1);
		host.learned(tv, 0, 17, "0011"); // power
		host.learned(tv, 9, 17, "0012"); // 1
		host.start();
		host.category(R.id.btn_video);

		host.click(host.inPage(R.id.btn_switch));
		host.expect("130400114b5c");
		host.click(host.inPage(R.id.btn_1));
		host.expect("130400124b5c");
	}
}
