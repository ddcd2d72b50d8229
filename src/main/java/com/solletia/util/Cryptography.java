package com.solletia.util;

import com.solletia.mmessanger.ServiceSMAP;
import com.solletia.service.tcp.Parameter;
import com.solletia.service.tcp.datagram.SecurePacket;
import com.solletia.service.tcp.datagram.SecurePacketFactory;
import com.solletia.service.tcp.datagram.SmartAppPacket;
import com.solletia.service.tcp.datagram.SmartAppPacketFactory;

public class Cryptography {

	// 1. SMAP packet

	/**
	 * construct SMAPKeymat packet in secure messaging protocol
	 * 
	 * @param sessionID
	 *            the session of the secure packet
	 * @param messageType
	 *            the message type
	 * @param message
	 *            the message to encrypt
	 * @param ssKey
	 *            the shared session key
	 * @param mac
	 *            the mac key
	 * @return SecurePacket
	 */
	public static SecurePacket constructSecurePacket(int sessionID,
			short messageType, String message, byte[] ssKey, byte[] mac) {

		byte[] messageBytes = Util.string2ByteUTF8(message);
		// If the message cannot be converted to bytes, no packet is built and null is returned.
		if (messageBytes == null)
			return null;
		// SMAPMessage in Keymat
		SmartAppPacket smart_app_packet = SmartAppPacketFactory
				.getSmartAppPacket((short) 4, messageType,
						ServiceSMAP.getSequenceNumber(),

						1, (short) 1,
						(short) 1, messageBytes);

		byte[] plain_payload = smart_app_packet.toByteArray();

		// Secure Message
		return encrypt(sessionID, plain_payload,
				Parameter.SECURE_TYPE_MSG, ssKey, mac);
	}

	// 2. Secure Packet

	public static SecurePacket encrypt(int sessionID,
			byte[] plain_payload, short type, byte[] ssKey, byte[] mac) {
		// A fresh 16-byte IV for every packet, sent alongside the ciphertext so the receiver can
		// decrypt.
		byte[] iv = KeyUtil.generateRandomIV(16);
		if (iv == null)
			return null;
		byte[] enc_payload = KeyUtil
				.encryptWithSessionKey(plain_payload, ssKey, iv);
		if (enc_payload == null)
			return null;

		// The MAC is computed over the plaintext, so the receiver has to decrypt before it can
		// check integrity.
		byte[] macResult = KeyUtil.Macing(plain_payload, mac);
		if (macResult == null)
			return null;

		return SecurePacketFactory.getSecurePacket(sessionID,
				type, iv, macResult, enc_payload);
	}

	/**
	 * Decrypts packet
	 * 
	 * @param enc_packet
	 *            the encrypted packet
	 * @param key_encrypt
	 *            the session key to decrypt with
	 * @param mac
	 *            the mac key to verify integrity with
	 */
	public static SmartAppPacket decrypt(byte[] enc_packet, byte[] key_encrypt,
			byte[] mac) {
		SecurePacket secure_packet = SecurePacketFactory
				.getSecurePacket(enc_packet);
		if (secure_packet == null)
			return null;
		byte[] iv = secure_packet.getIv(), mac_bytes = secure_packet.getMac();
		// The IV comes from the packet itself, as written by encrypt.
		byte[] plain_packet = KeyUtil.decryptWithSessionKey(
				secure_packet.getPayload(), key_encrypt, iv);
		if (plain_packet == null)
			return null;

		// Run on the decrypted bytes because the MAC was made over the plaintext. A mismatch
		// returns null and no packet is parsed.
		boolean mac_check = KeyUtil.verifyIntegrity(plain_packet, mac,
				mac_bytes);
		if (!mac_check)
			return null;
		return SmartAppPacketFactory.getSmartAppPacket(plain_packet);
	}
}
