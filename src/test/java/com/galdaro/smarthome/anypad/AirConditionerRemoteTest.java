package com.galdaro.smarthome.anypad;

import static org.junit.Assert.assertEquals;

import android.widget.RadioGroup;

import com.galdaro.gateway.bean.DeviceBean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AirConditionerRemoteTest {

	private HomeHost host;

	@After
	public void tearDown() {
		if (host != null) {
			host.stop();
		} else {
			AppTestSupport.reset();
		}
	}

	/**
	 * FragmentKT: the switch, mode and temperature buttons play the air conditioner's learned codes
	 * on its IR device (13 04 slot), and each press tells the phones the unit's state (type 100).
	 */
	@Test
	public void buttonsSendLearnedCodesAndPhonesGetState() throws Exception {
		host = new HomeHost();
		DeviceBean ir = host.join("13", 1, "3c4d", "红外伴侣1");
		int kt = host.appliance("客厅空调", ir, 0);
		host.learned(kt, 0, 19, "0001"); // on
		host.learned(kt, 1, 19, "0002"); // off
		host.learned(kt, 2, 19, "0003"); // cold mode
		host.learned(kt, 3, 19, "0004"); // heat mode
		host.learned(kt, 18, 19, "0005"); // heat 16
		host.learned(kt, 19, 19, "0006"); // heat 17
		host.learned(kt, 34, 19, "0007"); // cold 16
		host.start();
		host.phone();
		host.category(R.id.btn_kt);

		host.click(host.inPage(R.id.btn_kt_switch));
		host.expect("130400013c4d");
		JSONObject state = host.phoneGets("unit on", o -> o.optInt("type") == 100 && o.optInt("state") == 1);
		assertEquals(kt, state.getInt("ID"));
		assertEquals(0, state.getInt("workMode"));

		host.phoneReady();
		// cold -> heat: the first heat temperature is played
		host.click(host.inPage(R.id.btn_mode));
		host.expect("130400053c4d");
		host.phoneGets("heat 16", o -> o.optInt("type") == 100 && o.optInt("workMode") == 1
				&& o.optInt("tempValue") == 16);

		host.phoneReady();
		host.click(host.inPage(R.id.btn_kt_wendu_add));
		host.expect("130400063c4d");
		host.phoneGets("heat 17", o -> o.optInt("type") == 100 && o.optInt("tempValue") == 17);
	}

	/**
	 * FragmentKT: with the second unit's tab selected, a stop and start of the screen keeps its
	 * codes going to its own IR device.
	 */
	@Test
	public void secondUnitKeepsItsIrDeviceAfterRestart() throws Exception {
		host = new HomeHost();
		DeviceBean ir1 = host.join("13", 1, "3c4d", "红外伴侣1");
		DeviceBean ir2 = host.join("13", 1, "5e6f", "红外伴侣2");
		host.learned(host.appliance("客厅空调", ir1, 0), 0, 19, "0001");
		host.learned(host.appliance("卧室空调", ir2, 0), 0, 19, "0011");
		host.start();
		host.category(R.id.btn_kt);
		host.click(((RadioGroup) host.inPage(R.id.rg_room)).getChildAt(1));

		host.controller.pause().stop();
		host.controller.restart().resume();
		host.click(host.inPage(R.id.btn_kt_switch));
		host.expect("130400115e6f");
	}
}
