#!/usr/bin/env python3
"""Stand-in for a thin Zigbee gateway (Zigbee coordinator on the LAN, type 1b WiFi / 1c LAN).

The real device answers the tablet's thin-gateway discovery (UDP 25620, thinCommunication.UDPServer),
connects to the tablet's thin-gateway TCP server (thinCommunication.TCPServer), binds by its MAC,
keeps the link with heartbeats, and relays frames between the tablet and the Zigbee devices.
This program plays that device and the devices behind it, on loopback only:

  * discovery: sends b050 0a 1b81 <MAC> CRC 23 to 127.0.0.1:25620 every 4 s (the tablet's
    broadcast period). The tablet binds UDP 25620 without SO_REUSEADDR, so on one host nothing
    else can listen there for its ff01 broadcast; its UDPServer takes any valid 1b81 frame as the
    reply (adds the thin_gateway row, or updates its IP).
  * link: connects to 127.0.0.1:<tcp port>, the port the broadcast advertises (bytes 35 33, low
    byte first: 13109), sends the bind b050 0a 1b02 <MAC> CRC 23 and a heartbeat
    b050 04 1b09 CRC 23 every 4 s (the tablet answers 1b89). Reconnects when the tablet closes.
  * devices: replies to on/off/stop/level frames for devices it joined with the state report
    the device would send; typed commands send a join or an alarm frame.

Frames are hex text on the wire as bytes: b050 LL payload [0200] CRC 23, LL = number of bytes
between LL and the closing 23; CRC = CRC-16/MODBUS (init ffff, reflected poly a001) over every
byte from b0 up to the CRC, low byte first (as com.galdaro.gateway.crc.CRC16M).

It never sends anything to a non-loopback address.

Usage: python3 stubs/thin_gateway.py [--mac 02a1b2c3d4e5] [--type 1b|1c] [--tcp-port 13109]
                                      [--udp-port 25620] [-v]
Input lines (stdin):
  join <type hex> [short hex]   device join, e.g. "join 05" (1-ch light), "join 06", "join 01"
                                (dimmer), "join 09" (curtain), "join 0c" (socket), "join 0d" (PIR),
                                "join 0f" (smoke), "join 2d" (central AC)
  alarm <kind> [short hex]      kind: pir smoke sos gas door hcho (uses the last joined device
                                of that type, or the short address given)
  report <short hex>            send the device's current state report
  raw <payload hex>             send b050 LL <payload> 0200 CRC 23
  list                          joined devices
  quit
"""

import argparse
import ipaddress
import random
import socket
import sys
import threading
import time

LOOPBACK = "127.0.0.1"
ANNOUNCE_PERIOD = 4.0
HEARTBEAT_PERIOD = 4.0
RECONNECT_DELAY = 3.0

SWITCH_TYPES = {"05": 1, "06": 2, "07": 3, "08": 4, "0c": 1}
DIMMER_TYPES = {"01": 1, "02": 2, "03": 3, "04": 4}
CURTAIN_TYPES = {"09": 1, "0a": 2}
# alarm kind -> device type
ALARM_TYPES = {"pir": "0d", "smoke": "0f", "sos": "0e", "gas": "10", "door": "18", "hcho": "24"}
# (type, cmd) of the tablet's alarm acknowledgements (HandlerDev.getStateDevice)
ACKS = {("0d", "81"), ("0d", "82"), ("0e", "81"), ("0e", "83"), ("0f", "81"), ("0f", "02"),
        ("10", "84"), ("24", "84")}


def crc16_modbus(data):
    crc = 0xFFFF
    for b in data:
        crc ^= b
        for _ in range(8):
            crc = (crc >> 1) ^ 0xA001 if crc & 1 else crc >> 1
    return crc


def with_check(body_hex):
    """body_hex + CRC (low byte first) + 23, as CRC16M.getBufHexStr."""
    crc = crc16_modbus(bytes.fromhex(body_hex))
    return body_hex + "%02x%02x" % (crc & 0xFF, crc >> 8) + "23"


def frame(payload, trailer=True):
    """b050 LL payload [0200] CRC 23."""
    payload = payload.lower()
    if trailer:
        payload += "0200"
    return with_check("b050%02x" % (len(payload) // 2 + 2) + payload)


def check_ok(f):
    return len(f) >= 16 and with_check(f[:-6]) == f


def loopback_only(host):
    if not ipaddress.ip_address(host).is_loopback:
        raise ValueError("refusing to send to non-loopback address " + host)
    return host


def log(msg):
    sys.stdout.write(time.strftime("%H:%M:%S ") + msg + "\n")
    sys.stdout.flush()


class Device(object):
    def __init__(self, dtype, short, ieee):
        self.type = dtype
        self.short = short
        self.ieee = ieee
        self.channels = SWITCH_TYPES.get(dtype) or DIMMER_TYPES.get(dtype) or CURTAIN_TYPES.get(dtype) or 1
        self.on = [False] * self.channels      # switch / curtain open
        self.level = [0] * self.channels       # dimmer level 0..255
        self.last_level = [0xFF] * self.channels


class ThinGateway(object):
    def __init__(self, args):
        self.mac = args.mac.lower()
        self.gtype = args.type
        self.tcp_port = args.tcp_port
        self.udp_port = args.udp_port
        self.verbose = args.verbose
        self.devices = {}          # short -> Device
        self.sock = None
        self.lock = threading.Lock()
        self.frame_id = 0
        self.running = True

    # ---- discovery -------------------------------------------------------------------------
    def announce_loop(self):
        udp = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        udp.bind((LOOPBACK, 0))
        reply = bytes.fromhex(frame(self.gtype + "81" + self.mac, trailer=False))
        dest = (loopback_only(LOOPBACK), self.udp_port)
        while self.running:
            try:
                udp.sendto(reply, dest)
                if self.verbose:
                    log("udp -> %s:%d %s" % (dest[0], dest[1], reply.hex()))
            except OSError as e:
                if self.verbose:
                    log("udp send failed: %s" % e)
            time.sleep(ANNOUNCE_PERIOD)

    # ---- TCP link --------------------------------------------------------------------------
    def send(self, hex_frame, what=""):
        with self.lock:
            s = self.sock
            if s is None:
                log("not connected, dropped %s %s" % (what, hex_frame))
                return
            try:
                s.sendall(bytes.fromhex(hex_frame))
            except OSError as e:
                log("send failed: %s" % e)
                return
        if what != "heartbeat" or self.verbose:
            log("-> %s %s" % (what, hex_frame))

    def link_loop(self):
        while self.running:
            try:
                s = socket.create_connection((loopback_only(LOOPBACK), self.tcp_port), timeout=5)
            except OSError:
                time.sleep(RECONNECT_DELAY)
                continue
            s.settimeout(None)
            with self.lock:
                self.sock = s
            log("connected to %s:%d" % (LOOPBACK, self.tcp_port))
            self.send(frame(self.gtype + "02" + self.mac, trailer=False), "bind")
            hb = threading.Thread(target=self.heartbeat_loop, args=(s,), daemon=True)
            hb.start()
            self.read_loop(s)
            with self.lock:
                self.sock = None
            try:
                s.close()
            except OSError:
                pass
            log("link closed, reconnecting")
            time.sleep(RECONNECT_DELAY)

    def heartbeat_loop(self, s):
        while self.running:
            time.sleep(HEARTBEAT_PERIOD)
            with self.lock:
                if self.sock is not s:
                    return
            self.send(frame(self.gtype + "09", trailer=False), "heartbeat")

    def read_loop(self, s):
        buf = ""
        while self.running:
            try:
                data = s.recv(4096)
            except OSError:
                return
            if not data:
                return
            buf += data.hex()
            buf = self.take_frames(buf)

    def take_frames(self, buf):
        while True:
            i = buf.find("b050")
            if i < 0:
                return buf[-3:]
            buf = buf[i:]
            if len(buf) < 6:
                return buf
            ll = int(buf[4:6], 16)
            end = 8 + 2 * ll
            if len(buf) < end:
                return buf
            f = buf[:end]
            if f.endswith("23") and check_ok(f):
                buf = buf[end:]
                self.handle(f)
            else:
                log("<- unchecked data %s" % f)
                buf = buf[4:]

    # ---- frames from the tablet --------------------------------------------------------------
    def handle(self, f):
        body = f[6:-6]
        if body[2:4] == "89" and body[:2] in ("1b", "1c"):
            if self.verbose:
                log("<- heartbeat reply %s" % f)
            return
        if body.endswith("0200"):
            body = body[:-4]
        com, op, addr = body[0:2], body[2:4], body[-4:]
        if (com, op) in ACKS:
            log("<- alarm ACK %s%s to %s: %s" % (com, op, addr, f))
            return
        dev = self.devices.get(addr)
        if dev is None or dev.type != com or op not in ("01", "02", "03", "0a"):
            log("<- %s" % f)
            return
        log("<- control %s op %s for %s: %s" % (com, op, addr, f))
        ch = int(body[4:6], 16) - 1 if len(body) >= 10 else 0
        if not 0 <= ch < dev.channels:
            ch = 0
        if dev.type in DIMMER_TYPES:
            if op == "01":
                dev.level[ch] = dev.last_level[ch] or 0xFF
            elif op == "02":
                dev.level[ch] = 0
            elif op == "0a":
                dev.level[ch] = min(int(body[6:-4] or "0", 16), 0xFF)
            if dev.level[ch]:
                dev.last_level[ch] = dev.level[ch]
        elif op == "01":
            dev.on[ch] = True
        elif op == "02":
            dev.on[ch] = False
        elif op == "0a":
            dev.on[ch] = int(body[6:-4] or "0", 16) > 0
        self.report(dev)

    # ---- frames to the tablet --------------------------------------------------------------
    def report(self, dev):
        """State report as DeviceState.setDeviceState / devValue read it."""
        if dev.type in DIMMER_TYPES:
            levels = (dev.level + [0, 0])[:2]
            payload = dev.type + "87" + "%02x%02x" % tuple(levels) + dev.short
        elif dev.type in CURTAIN_TYPES:
            bits = 0
            for i in range(min(dev.channels, 2)):
                bits |= (0x10 if dev.on[i] else 0x20) << (2 * i)
            payload = dev.type + "05" + "%02x" % bits + dev.short
        elif dev.type in SWITCH_TYPES:
            bits = sum(1 << i for i in range(dev.channels) if dev.on[i])
            payload = dev.type + "85" + "%02x" % bits + dev.short
        else:
            log("no state report for type %s" % dev.type)
            return
        self.send(frame(payload), "state report")

    def join(self, dtype, short=None):
        dtype = dtype.lower()
        if short is None:
            short = "%04x" % random.randint(0x0001, 0xfff0)
            while short in self.devices:
                short = "%04x" % random.randint(0x0001, 0xfff0)
        ieee = "00124b00" + "%08x" % random.getrandbits(32)
        dev = Device(dtype, short.lower(), ieee)
        self.devices[dev.short] = dev
        # b050 11 81 <type> 00 <IEEE 8 bytes> <short> 0200 CRC 23 (HandlerDev.addDevice)
        self.send(frame("81" + dtype + "00" + ieee + dev.short), "join type %s short %s ieee %s" % (dtype, dev.short, ieee))

    def alarm(self, kind, short=None):
        dtype = ALARM_TYPES.get(kind)
        if dtype is None:
            log("alarm kinds: " + " ".join(sorted(ALARM_TYPES)))
            return
        dev = self.devices.get(short) if short else None
        if dev is None:
            for d in self.devices.values():
                if d.type == dtype:
                    dev = d
        if dev is None:
            log("no device of type %s joined; 'join %s' first" % (dtype, dtype))
            return
        self.frame_id = (self.frame_id + 1) & 0xFF
        fid = "%02x" % self.frame_id
        ieee, sh = dev.ieee, dev.short
        if kind == "pir":
            payload = "0d02" + ieee + sh
        elif kind in ("smoke", "sos"):
            # layout of Testdata's smoke sample: type cmd 0000 <frame id> <short> <IEEE> 0001 <short>
            payload = ("0f02" if kind == "smoke" else "0e03") + "0000" + fid + sh + ieee + "0001" + sh
        elif kind == "gas":
            payload = "100401" + fid + "0000" + ieee + sh
        elif kind == "door":
            payload = "1803" + ieee + sh
        else:
            payload = "240401" + ieee + sh
        self.send(frame(payload), "alarm %s from %s" % (kind, sh))

    def command(self, line):
        parts = line.split()
        if not parts:
            return
        cmd, rest = parts[0].lower(), parts[1:]
        try:
            if cmd == "join" and rest:
                self.join(rest[0], rest[1] if len(rest) > 1 else None)
            elif cmd == "alarm" and rest:
                self.alarm(rest[0].lower(), rest[1].lower() if len(rest) > 1 else None)
            elif cmd == "report" and rest and rest[0].lower() in self.devices:
                self.report(self.devices[rest[0].lower()])
            elif cmd == "raw" and rest:
                bytes.fromhex(rest[0])
                self.send(frame(rest[0]), "raw")
            elif cmd == "list":
                for d in self.devices.values():
                    log("type %s short %s ieee %s on %s level %s" % (d.type, d.short, d.ieee, d.on, d.level))
            elif cmd in ("quit", "exit"):
                self.running = False
            else:
                log("commands: join <type> [short] | alarm <kind> [short] | report <short> | raw <hex> | list | quit")
        except ValueError as e:
            log("bad input: %s" % e)


def main():
    p = argparse.ArgumentParser(description="thin Zigbee gateway stand-in (loopback only)")
    p.add_argument("--mac", default="02a1b2c3d4e5", help="12 hex digits")
    p.add_argument("--type", default="1b", choices=["1b", "1c"], help="1b WiFi, 1c LAN")
    p.add_argument("--tcp-port", type=int, default=(0x33 << 8) | 0x35, help="tablet thin-gateway TCP port")
    p.add_argument("--udp-port", type=int, default=25620, help="tablet discovery UDP port")
    p.add_argument("-v", "--verbose", action="store_true", help="also log announces and heartbeats")
    args = p.parse_args()
    if len(args.mac) != 12:
        p.error("--mac needs 12 hex digits")
    bytes.fromhex(args.mac)
    gw = ThinGateway(args)
    log("thin gateway stand-in mac %s type %s -> %s udp %d / tcp %d"
        % (gw.mac, gw.gtype, LOOPBACK, gw.udp_port, gw.tcp_port))
    threading.Thread(target=gw.announce_loop, daemon=True).start()
    threading.Thread(target=gw.link_loop, daemon=True).start()
    try:
        for line in sys.stdin:
            gw.command(line)
            if not gw.running:
                break
        else:
            # stdin closed: keep the link up until interrupted
            while gw.running:
                time.sleep(1)
    except KeyboardInterrupt:
        pass
    gw.running = False


if __name__ == "__main__":
    main()
