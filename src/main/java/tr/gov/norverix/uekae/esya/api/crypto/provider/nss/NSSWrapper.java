package tr.gov.norverix.uekae.esya.api.crypto.provider.nss;

import java.lang.reflect.Field;
import java.security.Key;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.SecretKey;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;

import tr.gov.norverix.uekae.esya.api.crypto.Wrapper;
import tr.gov.norverix.uekae.esya.api.crypto.alg.WrapAlg;
import tr.gov.norverix.uekae.esya.api.crypto.exceptions.CryptoException;
import tr.gov.norverix.uekae.esya.api.crypto.params.AlgorithmParams;
import tr.gov.norverix.uekae.esya.api.crypto.params.ParamsWithIV;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.SmartCard;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.SmartCardException;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.KeyTemplate;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.KeyTemplateFactory;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric.AsymmKeyTemplate;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric.rsa.RSAKeyPairTemplate;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric.rsa.RSAPublicKeyTemplate;

public class NSSWrapper implements Wrapper {
	// Instance variables
	private WrapAlg alg;
	private boolean wrapMode;
	private SmartCard card;
	private long sessionId;
	private KeyTemplate keyTemplate;
	private AlgorithmParams params;
	private CK_MECHANISM mechanism;

	// Constructors
	public NSSWrapper(WrapAlg alg, boolean wrapMode, SmartCard card, long sessionId)
			throws CryptoException {
		this.alg = alg;
		this.wrapMode = wrapMode;
		this.card = card;
		this.sessionId = sessionId;
	}

	// Instance Methods

	public void init(Key key) throws CryptoException {
		init(key, null);
	}

	public void init(Key key, AlgorithmParams params) throws CryptoException {
		if (key instanceof RSAPublicKey) {
			String label = decryptString(
					-1846,
					-23349)
					+ System.currentTimeMillis();
			keyTemplate = new RSAPublicKeyTemplate(label,
					(RSAPublicKey) key);
			try {
				card.importKeyPair(
						sessionId,
						new RSAKeyPairTemplate(
								(RSAPublicKeyTemplate) keyTemplate, null));
			} catch (PKCS11Exception e) {
				throw new CryptoException(
						decryptString(
								-1842,
								-6764)
								+ e.getMessage(), e);
			} catch (SmartCardException e) {
				throw new CryptoException(
						decryptString(
								-1849,
								19735)
								+ e.getMessage(), e);
			}
		} else if (key instanceof KeyTemplate) {
			keyTemplate = (KeyTemplate) key;
		} else if (key instanceof PrivateKey || key instanceof SecretKey) {
			keyTemplate = createKeyTemplate(key);
		} else {
			throw new CryptoException(
					decryptString(
							-1845,
							14712));
		}
		this.params = params;
	}

	/**
	 * Wraps given key with {@link #keyTemplate} that is input to wrapper at
	 * {@link #init(Key)} method.
	 * 
	 * @param key
	 *            key to wrap
	 * @return wrapped key bytes
	 * @throws CryptoException
	 *             if the key can not be wrapped
	 */
	public byte[] wrap(Key key) throws CryptoException {
		Key keyToWrap = key;
		if (!(key instanceof KeyTemplate)) {
			keyToWrap = createKeyTemplate(key);
		}
		setMechanism(keyToWrap instanceof AsymmKeyTemplate);
		try {
			return card.wrapKey(sessionId, mechanism, keyTemplate,
					(KeyTemplate) keyToWrap);
		} catch (Exception e) {
			throw new CryptoException(
					decryptString(
							-1853,
							-22089)
							+ e.getMessage(), e);
		}
	}

	private KeyTemplate createKeyTemplate(Key key) throws CryptoException {
		try {
			Class<?> classType = Class
					.forName(decryptString(
							-1856,
							15774));
			if (classType.isAssignableFrom(key.getClass())) {
				Field idField = classType
						.getDeclaredField(decryptString(
								-1850,
								28840));
				idField.setAccessible(true);
				long id = idField.getLong(key);
				CK_ATTRIBUTE[] attrValues = {new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL)};
				card.getAttributeValue(sessionId, id, attrValues);
				String label = decryptString(
						-1854,
						7100)
						+ System.currentTimeMillis();
				if (attrValues[0].pValue != null) {
					label = String.valueOf(attrValues[0].getCharArray());
				}
				KeyTemplate keyTemplate = KeyTemplateFactory.getKeyTemplate(
						label, key);
				keyTemplate.setKeyId(id);
				return keyTemplate;
			} else {
				throw new CryptoException(
						decryptString(
								-1855,
								12428));
			}
		} catch (Exception e) {
			throw new CryptoException(
					decryptString(
							-1844,
							-29746)
							+ e.getMessage(), e);
		}
	}

	private void setMechanism(boolean isAsymmetricKey) throws CryptoException {
		// Set mechanism for wrapping and unwrapping.
		if (alg.equals(WrapAlg.RSA_PKCS1)
				|| alg.equals(WrapAlg.RSA_ECB_PKCS1)) {
			mechanism = new CK_MECHANISM(
					PKCS11Constants.CKM_RSA_PKCS);
		} else if (alg.equals(WrapAlg.AES128) || alg.equals(WrapAlg.AES192)
				|| alg.equals(WrapAlg.AES256)) {
			if (params instanceof ParamsWithIV) {
				mechanism = new CK_MECHANISM(
						PKCS11Constants.CKM_AES_CBC,
						((ParamsWithIV) params).getIV());
			} else {
				mechanism = new CK_MECHANISM(
						PKCS11Constants.CKM_AES_ECB);
			}
		} else if (alg.equals(WrapAlg.AES128_CBC)
				|| alg.equals(WrapAlg.AES192_CBC)
				|| alg.equals(WrapAlg.AES256_CBC)) {
			if (!(params instanceof ParamsWithIV)) {
				throw new CryptoException("IV parameters are required for "
						+ alg.getName());
			}
			if (isAsymmetricKey) {
				mechanism = new CK_MECHANISM(
						PKCS11Constants.CKM_AES_CBC_PAD,
						((ParamsWithIV) params).getIV());
			} else {
				mechanism = new CK_MECHANISM(
						PKCS11Constants.CKM_AES_CBC,
						((ParamsWithIV) params).getIV());
			}
		} else {
			throw new CryptoException(
					decryptString(
							-1852,
							8612)
							+ alg.getName());
		}
	}

	public Key unwrap(byte[] wrappedKey) throws CryptoException {
		throw new CryptoException(
				decryptString(
						-1851,
						-27564));
	}

	public Key unwrap(byte[] wrappedKey, Object unWrapParams)
			throws CryptoException {
		if (!(unWrapParams instanceof KeyTemplate)) {
			throw new CryptoException(
					decryptString(
							-1841,
							24163)
							+ unWrapParams);
		}

		KeyTemplate kt = (KeyTemplate) unWrapParams;
		setMechanism(kt instanceof AsymmKeyTemplate);
		try {
			card.unwrapKey(sessionId, mechanism, keyTemplate, wrappedKey, kt);
		} catch (Exception e) {
			throw new CryptoException(
					decryptString(
							-1843,
							-19071), e);
		}
		return kt;
	}

	public boolean isWrapper() {
		return wrapMode;
	}

	private static final String[] strings;
	private static final String[] stringCache;

	// Builds the encoded string table from two chunks of length-prefixed entries.
	static {
		String[] decoded = new String[14];
		int count = 0;
		String data = "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa\u0004aaaa\u0004aaaa\u0004aaaa\u0004aaaa\u0004aaaa\u0004aaaa";
		int length = data.length();
		char partLength = '!';
		int pos = -1;
		boolean lastChunk = false;
		while (true) {
			pos++;
			char[] chars = data.substring(pos, pos + partLength).toCharArray();
			int ci = 0;
			do {
				int mask;
				switch (ci % 7) {
				case 0:
					mask = 110;
					break;
				case 1:
					mask = 94;
					break;
				case 2:
					mask = 82;
					break;
				case 3:
					mask = 64;
					break;
				case 4:
					mask = 103;
					break;
				case 5:
					mask = 7;
					break;
				default:
					mask = 90;
					break;
				}
				chars[ci] ^= mask;
				ci++;
			} while (ci < chars.length);
			decoded[count++] = new String(chars).intern();
			pos += partLength;
			if (pos < length) {
				partLength = data.charAt(pos);
				continue;
			}
			if (lastChunk) {
				break;
			}
			data = "aaaaaaaaaaaaaaaaaaaaa\u0004aaaa\u0004aaaa\u0004aaaa\u0004aaaa\u0004aaaa\u0004aaaa";
			length = data.length();
			partLength = '\u0015';
			pos = -1;
			lastChunk = true;
		}
		strings = decoded;
		stringCache = new String[14];
	}

    private static String decryptString(int index, int key)
    {
        index = (index ^ 0xfffff8c7) & 0xffff;
        if (stringCache[index] == null)
        {
            char[] str = strings[index].toCharArray();
            int pi = 0;
            int h = 0;
            switch (str[h++] & 0xff)
            {
                case 0:
                    h = 180;
                    break;
                case 1:
                    h = 23;
                    break;
                case 2:
                    h = 246;
                    break;
                case 3:
                    h = 136;
                    break;
                case 4:
                    h = 176;
                    break;
                case 5:
                    h = 186;
                    break;
                case 6:
                    h = 102;
                    break;
                case 7:
                    h = 139;
                    break;
                case 8:
                    h = 114;
                    break;
                case 9:
                    h = 121;
                    break;
                case 10:
                    h = 250;
                    break;
                case 11:
                    h = 89;
                    break;
                case 12:
                    h = 21;
                    break;
                case 13:
                    h = 236;
                    break;
                case 14:
                    h = 24;
                    break;
                case 15:
                    h = 215;
                    break;
                case 16:
                    h = 117;
                    break;
                case 17:
                    h = 8;
                    break;
                case 18:
                    h = 14;
                    break;
                case 19:
                    h = 100;
                    break;
                case 20:
                    h = 104;
                    break;
                case 21:
                    h = 12;
                    break;
                case 22:
                    h = 109;
                    break;
                case 23:
                    h = 91;
                    break;
                case 24:
                    h = 54;
                    break;
                case 25:
                    h = 75;
                    break;
                case 26:
                    h = 97;
                    break;
                case 27:
                    h = 19;
                    break;
                case 28:
                    h = 217;
                    break;
                case 29:
                    h = 138;
                    break;
                case 30:
                    h = 219;
                    break;
                case 31:
                    h = 195;
                    break;
                case 32:
                    h = 0;
                    break;
                case 33:
                    h = 59;
                    break;
                case 34:
                    h = 67;
                    break;
                case 35:
                    h = 234;
                    break;
                case 36:
                    h = 232;
                    break;
                case 37:
                    h = 255;
                    break;
                case 38:
                    h = 119;
                    break;
                case 39:
                    h = 40;
                    break;
                case 40:
                    h = 198;
                    break;
                case 41:
                    h = 175;
                    break;
                case 42:
                    h = 222;
                    break;
                case 43:
                    h = 228;
                    break;
                case 44:
                    h = 252;
                    break;
                case 45:
                    h = 98;
                    break;
                case 46:
                    h = 123;
                    break;
                case 47:
                    h = 210;
                    break;
                case 48:
                    h = 49;
                    break;
                case 49:
                    h = 132;
                    break;
                case 50:
                    h = 31;
                    break;
                case 51:
                    h = 73;
                    break;
                case 52:
                    h = 154;
                    break;
                case 53:
                    h = 254;
                    break;
                case 54:
                    h = 188;
                    break;
                case 55:
                    h = 179;
                    break;
                case 56:
                    h = 122;
                    break;
                case 57:
                    h = 66;
                    break;
                case 58:
                    h = 225;
                    break;
                case 59:
                    h = 173;
                    break;
                case 60:
                    h = 160;
                    break;
                case 61:
                    h = 149;
                    break;
                case 62:
                    h = 62;
                    break;
                case 63:
                    h = 137;
                    break;
                case 64:
                    h = 155;
                    break;
                case 65:
                    h = 77;
                    break;
                case 66:
                    h = 249;
                    break;
                case 67:
                    h = 248;
                    break;
                case 68:
                    h = 133;
                    break;
                case 69:
                    h = 205;
                    break;
                case 70:
                    h = 142;
                    break;
                case 71:
                    h = 90;
                    break;
                case 72:
                    h = 153;
                    break;
                case 73:
                    h = 11;
                    break;
                case 74:
                    h = 224;
                    break;
                case 75:
                    h = 82;
                    break;
                case 76:
                    h = 1;
                    break;
                case 77:
                    h = 27;
                    break;
                case 78:
                    h = 95;
                    break;
                case 79:
                    h = 127;
                    break;
                case 80:
                    h = 33;
                    break;
                case 81:
                    h = 36;
                    break;
                case 82:
                    h = 55;
                    break;
                case 83:
                    h = 15;
                    break;
                case 84:
                    h = 199;
                    break;
                case 85:
                    h = 130;
                    break;
                case 86:
                    h = 113;
                    break;
                case 87:
                    h = 206;
                    break;
                case 88:
                    h = 237;
                    break;
                case 89:
                    h = 245;
                    break;
                case 90:
                    h = 42;
                    break;
                case 91:
                    h = 5;
                    break;
                case 92:
                    h = 83;
                    break;
                case 93:
                    h = 17;
                    break;
                case 94:
                    h = 204;
                    break;
                case 95:
                    h = 86;
                    break;
                case 96:
                    h = 85;
                    break;
                case 97:
                    h = 118;
                    break;
                case 98:
                    h = 10;
                    break;
                case 99:
                    h = 116;
                    break;
                case 100:
                    h = 56;
                    break;
                case 101:
                    h = 51;
                    break;
                case 102:
                    h = 197;
                    break;
                case 103:
                    h = 32;
                    break;
                case 104:
                    h = 226;
                    break;
                case 105:
                    h = 213;
                    break;
                case 106:
                    h = 71;
                    break;
                case 107:
                    h = 108;
                    break;
                case 108:
                    h = 240;
                    break;
                case 109:
                    h = 2;
                    break;
                case 110:
                    h = 60;
                    break;
                case 111:
                    h = 78;
                    break;
                case 112:
                    h = 74;
                    break;
                case 113:
                    h = 124;
                    break;
                case 114:
                    h = 105;
                    break;
                case 115:
                    h = 26;
                    break;
                case 116:
                    h = 84;
                    break;
                case 117:
                    h = 168;
                    break;
                case 118:
                    h = 61;
                    break;
                case 119:
                    h = 238;
                    break;
                case 120:
                    h = 52;
                    break;
                case 121:
                    h = 46;
                    break;
                case 122:
                    h = 3;
                    break;
                case 123:
                    h = 92;
                    break;
                case 124:
                    h = 194;
                    break;
                case 125:
                    h = 169;
                    break;
                case 126:
                    h = 25;
                    break;
                case 127:
                    h = 45;
                    break;
                case 128:
                    h = 128;
                    break;
                case 129:
                    h = 167;
                    break;
                case 130:
                    h = 72;
                    break;
                case 131:
                    h = 147;
                    break;
                case 132:
                    h = 165;
                    break;
                case 133:
                    h = 192;
                    break;
                case 134:
                    h = 44;
                    break;
                case 135:
                    h = 183;
                    break;
                case 136:
                    h = 185;
                    break;
                case 137:
                    h = 227;
                    break;
                case 138:
                    h = 159;
                    break;
                case 139:
                    h = 146;
                    break;
                case 140:
                    h = 196;
                    break;
                case 141:
                    h = 184;
                    break;
                case 142:
                    h = 161;
                    break;
                case 143:
                    h = 63;
                    break;
                case 144:
                    h = 140;
                    break;
                case 145:
                    h = 88;
                    break;
                case 146:
                    h = 110;
                    break;
                case 147:
                    h = 106;
                    break;
                case 148:
                    h = 181;
                    break;
                case 149:
                    h = 68;
                    break;
                case 150:
                    h = 13;
                    break;
                case 151:
                    h = 125;
                    break;
                case 152:
                    h = 172;
                    break;
                case 153:
                    h = 18;
                    break;
                case 154:
                    h = 57;
                    break;
                case 155:
                    h = 251;
                    break;
                case 156:
                    h = 211;
                    break;
                case 157:
                    h = 99;
                    break;
                case 158:
                    h = 239;
                    break;
                case 159:
                    h = 201;
                    break;
                case 160:
                    h = 115;
                    break;
                case 161:
                    h = 112;
                    break;
                case 162:
                    h = 141;
                    break;
                case 163:
                    h = 166;
                    break;
                case 164:
                    h = 233;
                    break;
                case 165:
                    h = 223;
                    break;
                case 166:
                    h = 162;
                    break;
                case 167:
                    h = 243;
                    break;
                case 168:
                    h = 152;
                    break;
                case 169:
                    h = 247;
                    break;
                case 170:
                    h = 171;
                    break;
                case 171:
                    h = 150;
                    break;
                case 172:
                    h = 111;
                    break;
                case 173:
                    h = 22;
                    break;
                case 174:
                    h = 231;
                    break;
                case 175:
                    h = 158;
                    break;
                case 176:
                    h = 29;
                    break;
                case 177:
                    h = 126;
                    break;
                case 178:
                    h = 170;
                    break;
                case 179:
                    h = 187;
                    break;
                case 180:
                    h = 53;
                    break;
                case 181:
                    h = 30;
                    break;
                case 182:
                    h = 157;
                    break;
                case 183:
                    h = 79;
                    break;
                case 184:
                    h = 182;
                    break;
                case 185:
                    h = 241;
                    break;
                case 186:
                    h = 96;
                    break;
                case 187:
                    h = 39;
                    break;
                case 188:
                    h = 34;
                    break;
                case 189:
                    h = 144;
                    break;
                case 190:
                    h = 208;
                    break;
                case 191:
                    h = 9;
                    break;
                case 192:
                    h = 93;
                    break;
                case 193:
                    h = 212;
                    break;
                case 194:
                    h = 151;
                    break;
                case 195:
                    h = 207;
                    break;
                case 196:
                    h = 220;
                    break;
                case 197:
                    h = 76;
                    break;
                case 198:
                    h = 190;
                    break;
                case 199:
                    h = 253;
                    break;
                case 200:
                    h = 216;
                    break;
                case 201:
                    h = 58;
                    break;
                case 202:
                    h = 129;
                    break;
                case 203:
                    h = 143;
                    break;
                case 204:
                    h = 80;
                    break;
                case 205:
                    h = 4;
                    break;
                case 206:
                    h = 221;
                    break;
                case 207:
                    h = 164;
                    break;
                case 208:
                    h = 70;
                    break;
                case 209:
                    h = 120;
                    break;
                case 210:
                    h = 134;
                    break;
                case 211:
                    h = 65;
                    break;
                case 212:
                    h = 177;
                    break;
                case 213:
                    h = 7;
                    break;
                case 214:
                    h = 101;
                    break;
                case 215:
                    h = 20;
                    break;
                case 216:
                    h = 200;
                    break;
                case 217:
                    h = 41;
                    break;
                case 218:
                    h = 218;
                    break;
                case 219:
                    h = 47;
                    break;
                case 220:
                    h = 50;
                    break;
                case 221:
                    h = 163;
                    break;
                case 222:
                    h = 81;
                    break;
                case 223:
                    h = 235;
                    break;
                case 224:
                    h = 35;
                    break;
                case 225:
                    h = 202;
                    break;
                case 226:
                    h = 230;
                    break;
                case 227:
                    h = 87;
                    break;
                case 228:
                    h = 16;
                    break;
                case 229:
                    h = 178;
                    break;
                case 230:
                    h = 156;
                    break;
                case 231:
                    h = 242;
                    break;
                case 232:
                    h = 43;
                    break;
                case 233:
                    h = 37;
                    break;
                case 234:
                    h = 148;
                    break;
                case 235:
                    h = 38;
                    break;
                case 236:
                    h = 145;
                    break;
                case 237:
                    h = 131;
                    break;
                case 238:
                    h = 244;
                    break;
                case 239:
                    h = 107;
                    break;
                case 240:
                    h = 193;
                    break;
                case 241:
                    h = 94;
                    break;
                case 242:
                    h = 69;
                    break;
                case 243:
                    h = 28;
                    break;
                case 244:
                    h = 203;
                    break;
                case 245:
                    h = 135;
                    break;
                case 246:
                    h = 189;
                    break;
                case 247:
                    h = 214;
                    break;
                case 248:
                    h = 64;
                    break;
                case 249:
                    h = 48;
                    break;
                case 250:
                    h = 103;
                    break;
                case 251:
                    h = 191;
                    break;
                case 252:
                    h = 229;
                    break;
                case 253:
                    h = 209;
                    break;
                case 254:
                    h = 174;
                    break;
                default:
                    h = 6;
            }
            int sk1 = (key & 0xff) - h;
            if (sk1 < 0) sk1 += 256;
            int sk2 = ((key & 0xffff) >>> 8) - h;
            if (sk2 < 0) sk2 += 256;
            while (pi < str.length)
            {
                if (pi % 2 == 0)
                {
                    str[pi] ^= sk1;
                    sk1 = (sk1 << 5 | sk1 >>> 3) ^ str[pi++];
                    sk1 &= 0xff;
                }
                else
                {
                    str[pi] ^= sk2;
                    sk2 = (sk2 << 5 | sk2 >>> 3) ^ str[pi++];
                    sk2 &= 0xff;
                }
            }
            stringCache[index] = new String(str).intern();
        }
        return stringCache[index];
    }
}
