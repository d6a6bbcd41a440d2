package com.galdaro.gateway.OTA;

import android.os.Handler;
import android.util.Log;

import com.galdaro.gateway.HandlerDev;
import com.galdaro.gateway.crc.CRC16M;
import com.galdaro.gateway.thinCommunication.CommandDataEncapsulation;
import com.galdaro.smarthome.anypad.App;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * OTA传输引擎: serves one firmware image to one Zigbee device through the coordinator's OTA
 * server, in the MT frames of GlobalStatic (SOF FE, LEN, CMD0, CMD1, DATA, FCS = XOR of LEN..DATA).
 * Each MT frame travels over the thin-gateway link as the payload of a "b050" frame
 * (CommandDataEncapsulation.strLength + CRC16M). While a transfer runs HandlerDev.Ota_flag is set,
 * so HandlerDev.putMsg hands every frame from the gateways to Uart_Circle_Queue (as the bytes of
 * its {"Id","Data"} text) instead of the device parser.
 *
 * Fields: addr = short address LE(2), IEEE LSB first(8), endpoint(1), PAN id LE(2) (13 bytes);
 * file id = manufacturer LE(2), image type LE(2), file version LE(4). Every response starts with
 * a status byte.
 * <ul>
 * <li>tablet: SREQ APP 0x29/MT_APP_MSG [OTA_SYSAPP_ENDPOINT, OTA_APP_IMAGE_NOTIFY_REQ, addr, 03,
 * jitter 100, file id] - the coordinator sends the device an Image Notify;</li>
 * <li>coordinator: AREQ APP 0x49/MT_APP_MSG [OTA_SYSAPP_ENDPOINT, OTA_APP_IMAGE_NOTIFY_RSP, addr,
 * status] - how the notify went;</li>
 * <li>coordinator: AREQ OTA 0x4A/MT_OTA_NEXT_IMG_REQ [addr, file id running, options, hw version
 * LE(2) if options bit 0] - the device's Query Next Image;</li>
 * <li>tablet: SREQ OTA 0x2A/MT_OTA_NEXT_IMG_RSP [status, addr, file id, image size LE(4)] -
 * SUCCESS for a matching image, else NO_IMAGE_AVAILABLE;</li>
 * <li>coordinator: AREQ OTA MT_OTA_FILE_READ_REQ [addr, file id, offset LE(4), len] (26 bytes) -
 * an Image Block Request;</li>
 * <li>tablet: SREQ OTA MT_OTA_FILE_READ_RSP [status, the 26 request bytes with len = bytes sent,
 * data];</li>
 * <li>coordinator: AREQ OTA MT_OTA_STATUS_IND [addr, type, status] - type MT_OTA_DL_COMPLETE with
 * SUCCESS when the device took the image (Upgrade End), otherwise the error;</li>
 * <li>SRSP 0x6A/0x69 [status] answer each SREQ; a status other than MT_RPC_SUCCESS aborts.</li>
 * </ul>
 * The notify is repeated every 15 s until the device asks (4 tries); 60 s without a frame from
 * the device ends the transfer.
 */
public class UartOfOta extends Thread {
	/** 串口接收队列, fed by HandlerDev.putMsg while Ota_flag is set. */
	public static final LinkedBlockingQueue<byte[]> Uart_Circle_Queue = new LinkedBlockingQueue<byte[]>();

	/** Handler messages: state text (obj String). */
	public static final int MSG_STATE = 1;
	/** Handler messages: progress changed (obj Device). */
	public static final int MSG_PROGRESS = 2;
	/** Handler messages: transfer over; arg1 1 = success, 0 = failure; obj String. */
	public static final int MSG_FINISH = 3;

	/** ZCL OTA file header: identifier 0x0BEEF11E, then fields at these offsets. */
	private static final int OTA_FILE_IDENTIFIER = 0x0BEEF11E;
	private static final int HEADER_MIN_LEN = 56;
	private static final int MT_RPC_SYS_APP = 9;
	private static final int ADDR_LEN = 13;
	private static final int FILE_ID_LEN = 8;
	/** A FILE_READ_RSP must fit a b050 frame: LL = MT frame + 2 <= 0xFF. */
	private static final int MAX_BLOCK = 0xFF - 2 - 5 - 1 - GlobalStatic.MT_OTA_FILE_READ_RSP_LEN;
	private static final int NOTIFY_INTERVAL = 15000;
	private static final int NOTIFY_TRIES = 4;
	private static final int IDLE_TIMEOUT = 60000;

	private App app;
	private Handler handler;
	private Device device;
	private ImageFile image;
	private int imageSize;
	private int[] imageData;
	private int thinId;
	private volatile boolean running = false;
	private boolean asked = false;
	private int notifyCount = 0;
	private long lastNotify = 0;
	private long lastActivity = 0;

	// MT 帧解析状态
	private int rxState = GlobalStatic.SOP_STATE;
	private int rxLen, rxCmd0, rxCmd1, rxIndex, rxFcs;
	private byte[] rxData;

	public UartOfOta(App app, Device device, int thinId, ImageFile image, Handler handler) {
		this.app = app;
		this.device = device;
		this.thinId = thinId;
		this.image = image;
		this.handler = handler;
		this.imageData = image.getImage_File_Stream_int();
		this.imageSize = imageSizeOf(image);
		setName("UartOfOta");
	}

	// -------------------------- 镜像文件 --------------------------

	private static int u8(int[] d, int i) {
		return d[i] & 0xFF;
	}

	private static int le16(int[] d, int i) {
		return u8(d, i) | (u8(d, i + 1) << 8);
	}

	private static int le32(int[] d, int i) {
		return le16(d, i) | (le16(d, i + 2) << 16);
	}

	/**
	 * 读取升级文件: loads a Zigbee OTA image into an ImageFile and takes manufacturer, image type
	 * and file version from its header. Returns null when the file is missing, too big, or not an
	 * OTA image.
	 */
	public static ImageFile loadImage(String path) {
		File f = new File(path);
		if (!f.isFile() || f.length() < HEADER_MIN_LEN || f.length() > 257000) {
			return null;
		}
		ImageFile image = new ImageFile();
		image.setPath_of_Image_file(path);
		FileInputStream in = null;
		try {
			in = new FileInputStream(f);
			image.setImage_File_Stream(in);
		} catch (Exception e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
		int[] d = image.getImage_File_Stream_int();
		int total = le32(d, 52);
		if (le32(d, 0) != OTA_FILE_IDENTIFIER || total < HEADER_MIN_LEN || total > f.length()) {
			return null;
		}
		image.setManufacturer(le16(d, 10));
		image.setDevice_type(le16(d, 12));
		image.setSoft_version(le32(d, 14));
		image.setLoard_image_is_ok(true);
		return image;
	}

	/** Total image size from the header of a loaded image. */
	private static int imageSizeOf(ImageFile image) {
		return le32(image.getImage_File_Stream_int(), 52);
	}

	// -------------------------- 控制 --------------------------

	/**
	 * 开始升级: routes the gateway frames here and sends the first Image Notify.
	 */
	public void startOta() {
		Uart_Circle_Queue.clear();
		HandlerDev.Ota_flag = true;
		running = true;
		device.Percent_Of_DownLoarding_RAM = 0;
		device.Device_state = GlobalStatic.OTA_STATUS_NORMAL;
		start();
	}

	/**
	 * 停止升级 (also when the screen closes): the device parser gets the frames again.
	 */
	public void stopOta() {
		running = false;
		HandlerDev.Ota_flag = false;
		interrupt();
	}

	public boolean isRunning() {
		return running;
	}

	@Override
	public void run() {
		state("通知设备准备升级...");
		sendNotify();
		try {
			while (running) {
				byte[] bytes = Uart_Circle_Queue.poll(500, TimeUnit.MILLISECONDS);
				if (bytes != null) {
					receive(bytes);
				}
				long now = System.currentTimeMillis();
				if (!running) {
					break;
				}
				if (!asked) {
					if (now - lastNotify > NOTIFY_INTERVAL) {
						if (notifyCount >= NOTIFY_TRIES) {
							finish(false, "设备无响应，升级失败");
						} else {
							sendNotify();
						}
					}
				} else if (now - lastActivity > IDLE_TIMEOUT) {
					finish(false, "传输超时，升级失败");
				}
			}
		} catch (InterruptedException e) {
			// stopOta
		}
		running = false;
	}

	private void finish(boolean ok, String text) {
		if (!running) {
			return;
		}
		running = false;
		HandlerDev.Ota_flag = false;
		device.Device_state = ok ? GlobalStatic.OTA_STATUS_COMPLETE : GlobalStatic.OTA_STATUS_NORMAL;
		device.Button_text_RAM = ok ? "完成" : "升级";
		handler.obtainMessage(MSG_FINISH, ok ? 1 : 0, 0, text).sendToTarget();
	}

	private void state(String text) {
		handler.obtainMessage(MSG_STATE, text).sendToTarget();
	}

	// -------------------------- 发送 --------------------------

	private void putAddr(byte[] b, int at) {
		b[at] = (byte) device.Short_Address_RAM;
		b[at + 1] = (byte) (device.Short_Address_RAM >> 8);
		System.arraycopy(device.IEEE_Address, 0, b, at + 2, 8);
		b[at + 10] = (byte) device.Endpoint;
		b[at + 11] = (byte) device.PANID;
		b[at + 12] = (byte) (device.PANID >> 8);
	}

	private void putFileId(byte[] b, int at) {
		putLe(b, at, image.getManufacturer(), 2);
		putLe(b, at + 2, image.getDevice_type(), 2);
		putLe(b, at + 4, image.getSoft_version(), 4);
	}

	private static void putLe(byte[] b, int at, int value, int n) {
		for (int i = 0; i < n; i++) {
			b[at + i] = (byte) (value >> (8 * i));
		}
	}

	/**
	 * MT帧: FE LEN CMD0 CMD1 DATA FCS in hex.
	 */
	private static String mtFrame(int cmd0, int cmd1, byte[] data) {
		StringBuilder sb = new StringBuilder();
		int fcs = data.length ^ cmd0 ^ cmd1;
		sb.append(String.format("%02x%02x%02x%02x", GlobalStatic.MT_UART_SOF, data.length, cmd0, cmd1));
		for (byte b : data) {
			sb.append(String.format("%02x", b & 0xFF));
			fcs ^= b & 0xFF;
		}
		sb.append(String.format("%02x", fcs & 0xFF));
		return sb.toString();
	}

	private void send(int cmd0, int cmd1, byte[] data) {
		try {
			String frame = CRC16M.getBufHexStr(CommandDataEncapsulation.strLength(mtFrame(cmd0, cmd1, data)));
			app.getCtrlZigBee().sendStrwithoutcrc(thinId, frame.toLowerCase());
		} catch (Exception e) {
			Log.e("UartOfOta", "send failed: " + e.getMessage());
		}
	}

	private void sendNotify() {
		notifyCount++;
		lastNotify = System.currentTimeMillis();
		byte[] b = new byte[2 + ADDR_LEN + 2 + FILE_ID_LEN];
		b[0] = GlobalStatic.OTA_SYSAPP_ENDPOINT;
		b[1] = GlobalStatic.OTA_APP_IMAGE_NOTIFY_REQ;
		putAddr(b, 2);
		b[2 + ADDR_LEN] = 0x03; // payload type: jitter, manufacturer, image type, version
		b[3 + ADDR_LEN] = 100; // query jitter
		putFileId(b, 4 + ADDR_LEN);
		send(GlobalStatic.mtRpcCmdType_t.MT_RPC_CMD_SREQ | MT_RPC_SYS_APP, GlobalStatic.MT_APP_MSG, b);
	}

	private void sendNextImageRsp(int status) {
		byte[] b = new byte[1 + ADDR_LEN + FILE_ID_LEN + 4];
		b[0] = (byte) status;
		putAddr(b, 1);
		putFileId(b, 1 + ADDR_LEN);
		putLe(b, 1 + ADDR_LEN + FILE_ID_LEN, status == GlobalStatic.SUCCESS ? imageSize : 0, 4);
		send(GlobalStatic.mtRpcCmdType_t.MT_RPC_CMD_SREQ | GlobalStatic.MT_RPC_CMD.MT_RPC_SYS_OTA,
				GlobalStatic.MT_OTA_NEXT_IMG_RSP, b);
	}

	// -------------------------- 接收 --------------------------

	/**
	 * One queue entry: the {"Id","Data"} text of a gateway frame "b050 LL payload CRC 23"; the
	 * payload of frames from this device's gateway goes through the MT parser.
	 */
	private void receive(byte[] bytes) {
		try {
			JSONObject jo = new JSONObject(new String(bytes, "UTF-8"));
			if (thinId != -1 && jo.optInt("Id", -1) != thinId) {
				return;
			}
			String data = jo.getString("Data").toLowerCase();
			if (data.startsWith("b050") && data.length() > 12) {
				data = data.substring(6, data.length() - 6);
			}
			for (int i = 0; i + 1 < data.length(); i += 2) {
				feed(Integer.parseInt(data.substring(i, i + 2), 16));
			}
		} catch (Exception e) {
			Log.w("UartOfOta", "frame dropped: " + e.getMessage());
		}
	}

	/**
	 * MT帧解析, one byte at a time.
	 */
	private void feed(int b) {
		switch (rxState) {
		case GlobalStatic.SOP_STATE:
			if (b == GlobalStatic.MT_UART_SOF) {
				rxState = GlobalStatic.LEN_STATE;
			}
			break;
		case GlobalStatic.LEN_STATE:
			if (b > GlobalStatic.MT_RPC_DATA_MAX) {
				rxState = GlobalStatic.SOP_STATE;
				break;
			}
			rxLen = b;
			rxFcs = b;
			rxData = new byte[rxLen];
			rxIndex = 0;
			rxState = GlobalStatic.CMD_STATE1;
			break;
		case GlobalStatic.CMD_STATE1:
			rxCmd0 = b;
			rxFcs ^= b;
			rxState = GlobalStatic.CMD_STATE2;
			break;
		case GlobalStatic.CMD_STATE2:
			rxCmd1 = b;
			rxFcs ^= b;
			rxState = rxLen > 0 ? GlobalStatic.DATA_STATE : GlobalStatic.FCS_STATE;
			break;
		case GlobalStatic.DATA_STATE:
			rxData[rxIndex++] = (byte) b;
			rxFcs ^= b;
			if (rxIndex == rxLen) {
				rxState = GlobalStatic.FCS_STATE;
			}
			break;
		case GlobalStatic.FCS_STATE:
			rxState = GlobalStatic.SOP_STATE;
			if (b == (rxFcs & 0xFF)) {
				handleFrame(rxCmd0, rxCmd1, rxData);
			} else {
				Log.w("UartOfOta", "FCS error");
			}
			break;
		}
	}

	private static int[] unsigned(byte[] data) {
		int[] d = new int[data.length];
		for (int i = 0; i < data.length; i++) {
			d[i] = data[i] & 0xFF;
		}
		return d;
	}

	/** True when the frame's address block names this device. */
	private boolean isMine(int[] d, int at) {
		return d.length >= at + ADDR_LEN && le16(d, at) == (device.Short_Address_RAM & 0xFFFF);
	}

	private void handleFrame(int cmd0, int cmd1, byte[] data) {
		int type = cmd0 & 0xE0;
		int subsystem = cmd0 & GlobalStatic.MT_RPC_SUBSYSTEM_MASK;
		int[] d = unsigned(data);
		if (type == GlobalStatic.mtRpcCmdType_t.MT_RPC_CMD_SRSP) {
			if (d.length > 0 && d[0] != GlobalStatic.MT_RPC_SUCCESS) {
				finish(false, "协调器拒绝命令(" + d[0] + ")，升级失败");
			}
			return;
		}
		if (type != GlobalStatic.mtRpcCmdType_t.MT_RPC_CMD_AREQ) {
			return;
		}
		if (subsystem == MT_RPC_SYS_APP) {
			if (cmd1 == GlobalStatic.MT_APP_MSG && d.length >= 3 + ADDR_LEN
					&& d[1] == GlobalStatic.OTA_APP_IMAGE_NOTIFY_RSP && isMine(d, 2)
					&& d[2 + ADDR_LEN] != GlobalStatic.ZCL_STATUS_SUCCESS) {
				state("通知发送失败(" + d[2 + ADDR_LEN] + ")，重试中...");
			}
			return;
		}
		if (subsystem != GlobalStatic.MT_RPC_CMD.MT_RPC_SYS_OTA) {
			return;
		}
		switch (cmd1) {
		case GlobalStatic.MT_OTA_NEXT_IMG_REQ:
			if (isMine(d, 0) && d.length >= ADDR_LEN + FILE_ID_LEN + 1) {
				onNextImageReq(d);
			}
			break;
		case GlobalStatic.MT_OTA_FILE_READ_REQ:
			if (isMine(d, 0) && d.length >= GlobalStatic.MT_OTA_FILE_READ_REQ_LEN) {
				onFileReadReq(data, d);
			}
			break;
		case GlobalStatic.MT_OTA_STATUS_IND:
			if (isMine(d, 0) && d.length >= ADDR_LEN + 2) {
				onStatusInd(d[ADDR_LEN], d[ADDR_LEN + 1]);
			}
			break;
		default:
			break;
		}
	}

	private void onNextImageReq(int[] d) {
		lastActivity = System.currentTimeMillis();
		int manufacturer = le16(d, ADDR_LEN);
		int imageType = le16(d, ADDR_LEN + 2);
		int version = le32(d, ADDR_LEN + 4);
		int options = d[ADDR_LEN + FILE_ID_LEN];
		device.Soft_version_of_RuntimeCurrently_RAM = version;
		if ((options & 0x01) != 0 && d.length >= ADDR_LEN + FILE_ID_LEN + 3) {
			device.HardWare_Version = le16(d, ADDR_LEN + FILE_ID_LEN + 1);
		}
		device.Allow_updata = manufacturer == image.getManufacturer()
				&& imageType == image.getDevice_type() && version != image.getSoft_version();
		if (!device.Allow_updata) {
			sendNextImageRsp(GlobalStatic.NO_IMAGE_AVAILABLE);
			finish(false, version == image.getSoft_version()
					? String.format("设备已是版本 0x%08X，无需升级", version)
					: String.format("镜像不适用于该设备(厂商 0x%04X 类型 0x%04X)", manufacturer, imageType));
			return;
		}
		asked = true;
		device.Device_state = GlobalStatic.OTA_STATUS_IN_PROGRESS;
		sendNextImageRsp(GlobalStatic.SUCCESS);
		state(String.format("设备版本 0x%08X，开始传输 %d 字节...", version, imageSize));
	}

	private void onFileReadReq(byte[] data, int[] d) {
		lastActivity = System.currentTimeMillis();
		asked = true;
		int offset = le32(d, ADDR_LEN + FILE_ID_LEN);
		int len = d[ADDR_LEN + FILE_ID_LEN + 4];
		boolean sameFile = le16(d, ADDR_LEN) == image.getManufacturer()
				&& le16(d, ADDR_LEN + 2) == image.getDevice_type()
				&& le32(d, ADDR_LEN + 4) == image.getSoft_version();
		int n = Math.max(0, Math.min(Math.min(len, MAX_BLOCK), imageSize - offset));
		int status = sameFile && offset >= 0 && offset < imageSize ? GlobalStatic.SUCCESS : GlobalStatic.INVALID_IMAGE;
		if (status != GlobalStatic.SUCCESS) {
			n = 0;
		}
		int head = GlobalStatic.MT_OTA_FILE_READ_REQ_LEN;
		byte[] b = new byte[1 + head + n];
		b[0] = (byte) status;
		System.arraycopy(data, 0, b, 1, head);
		b[head] = (byte) n; // the echoed len field
		for (int i = 0; i < n; i++) {
			b[1 + head + i] = (byte) imageData[offset + i];
		}
		send(GlobalStatic.mtRpcCmdType_t.MT_RPC_CMD_SREQ | GlobalStatic.MT_RPC_CMD.MT_RPC_SYS_OTA,
				GlobalStatic.MT_OTA_FILE_READ_RSP, b);
		if (n > 0) {
			device.image_offset = offset + n;
			device.len_of_image_need = imageSize - device.image_offset;
			device.Percent_Of_DownLoarding_RAM = (double) device.image_offset / imageSize;
			handler.obtainMessage(MSG_PROGRESS, device).sendToTarget();
			if (device.len_of_image_need == 0) {
				state("传输完成，等待设备校验...");
			}
		}
	}

	private void onStatusInd(int type, int status) {
		lastActivity = System.currentTimeMillis();
		if (type != GlobalStatic.MT_OTA_DL_COMPLETE) {
			return;
		}
		if (status == GlobalStatic.SUCCESS) {
			device.Soft_version_of_DownLoard_RAM = image.getSoft_version();
			device.Percent_Of_DownLoarding_RAM = 1.0;
			handler.obtainMessage(MSG_PROGRESS, device).sendToTarget();
			finish(true, String.format("升级完成，设备将切换到版本 0x%08X", image.getSoft_version()));
		} else {
			finish(false, String.format("设备校验失败(0x%02X)，升级失败", status));
		}
	}
}
