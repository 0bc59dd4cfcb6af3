package com.eldaren.email.mime;

import android.text.util.Rfc822Token;
import com.eldaren.email.codec.CookieParser;
import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.d.protocol.ServerConfig;
import com.eldaren.email.encoding.EncodedWordDecoder;
import com.eldaren.email.helper.AddressUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmailAddress implements ServerConfig, Serializable {
	private static final Pattern ANGLE_ADDR_PATTERN = Pattern.compile("^<?([^>]+)>?$");
	private static final Pattern QUOTED_PATTERN = Pattern.compile("^\"?([^\"]*)\"?$");
	private static final Pattern SINGLE_QUOTED_PATTERN = Pattern.compile("^'?([^']*)'?$");
	private static final Pattern ESCAPE_PATTERN = Pattern.compile("\\\\([\\\\\"])");
	private static final EmailAddress[] EMPTY_ARRAY = new EmailAddress[0];
	private String address;
	private String personal;

	public EmailAddress(String address, String personal) {
		this.setAddress(address);
		this.setPersonal(personal);
	}

	public EmailAddress(String address) {
		this.setAddress(address);
	}

	public static boolean isValidList(String addrList, boolean strict) {
		boolean result = false;
		if (addrList != null && addrList.length() > 0) {
			Rfc822Token[] addresses = CookieParser.parseCookieArray(addrList);

			for (Rfc822Token addr : addresses) {
				String email = addr.getAddress();
				if (!TextUtils2.isEmpty(email) && !isValidAddress(email, strict)) {
					return result;
				}
			}
		}

		result = true;
		return result;
	}

	public static EmailAddress[] parseAddresses(String addresses) {
		return parseLenient(addresses, false);
	}

	public static EmailAddress[] parseLenient(String addresses, boolean strict) {
		if (addresses != null && addresses.length() != 0) {
			Rfc822Token[] parsedAddresses = AddressParser.parse(addresses);
			ArrayList addressList = new ArrayList();
			Rfc822Token[] items = parsedAddresses;
			int count = items.length;

			for (int index = 0; index < count; ++index) {
				Rfc822Token addr = items[index];
				String email = decodePersonal(addr.getAddress());
				String personal = decodePersonal(addr.getName());
				if (!TextUtils2.isEmpty(email) && isValidAddress(email, strict)) {
					if (!TextUtils2.isEmpty(personal) && !AddressUtils.isIgnoredPersonal(personal)) {
						addressList.add(new EmailAddress(email, personal));
					} else {
						addressList.add(new EmailAddress(email, (String) null));
					}
				}
			}

			return (EmailAddress[]) addressList.toArray(new EmailAddress[addressList.size()]);
		} else {
			return EMPTY_ARRAY;
		}
	}

	public static String joinRaw(String[] addrs) {
		String result = null;
		if (addrs != null && addrs.length > 0 && addrs[0] != null) {
			StringBuilder sb = new StringBuilder(addrs[0]);

			for (int i = 1; i < addrs.length; ++i) {
				if (!TextUtils2.isEmpty(addrs[i])) {
					sb.append(",");
					sb.append(addrs[i].trim());
				}
			}

			result = sb.toString();
		}

		return result;
	}

	public static String join(ServerConfig[] addresses) {
		return joinWith(addresses, ",");
	}

	public static String joinWith(ServerConfig[] addresses, String separator) {
		String result = null;
		int n;
		if (addresses != null && addresses.length != 0) {
			if (addresses.length == 1) {
				result = addresses[0].toString();
			} else {
				StringBuilder sb = new StringBuilder(addresses[0].toString());

				for (n = 1; n < addresses.length; ++n) {
					sb.append(separator);
					sb.append(addresses[n].toString().trim());
				}

				result = sb.toString();
			}
		}

		return result;
	}

	public static String joinAddresses(ServerConfig[] addresses) {
		String result = null;
		int n;
		if (addresses != null && addresses.length != 0) {
			if (addresses.length == 1) {
				result = ((EmailAddress) addresses[0]).toEncodedString();
			} else {
				StringBuilder sb = new StringBuilder(((EmailAddress) addresses[0]).toEncodedString());

				for (n = 1; n < addresses.length; ++n) {
					sb.append(", ");
					sb.append(((EmailAddress) addresses[n]).toEncodedString());
				}

				result = sb.toString();
			}
		}

		return result;
	}

	private static String decodePersonal(String personal) {
		return !TextUtils2.isEmpty(personal) ? EncodedWordDecoder.decode(personal) : personal;
	}

	/**
	 * Splits a valid address at its single '@': index 0 is the local part, index 1 the domain.
	 */
	public static String[] splitAddress(String address) {
		int index = address.indexOf('@');
		return new String[] { address.substring(0, index), address.substring(index + 1) };
	}

	public static boolean isValid(String address) {
		return isValidAddress(address, false);
	}

	public static boolean isValidAddress(String address, boolean strict) {
		boolean result = false;
		if (TextUtils2.isEmpty(address)) {
			return result;
		} else {
			int index = address.indexOf(64);
			int rindex = address.lastIndexOf(64);
			if (!strict) {
				if (index <= 0 || index != rindex || rindex >= address.length() - 1) {
					return result;
				}
			} else {
				int dotIndex = address.indexOf(46, rindex + 1);
				int rDotIndex = address.lastIndexOf(46);
				if (index <= 0 || index != rindex || rindex + 1 >= dotIndex || dotIndex > rDotIndex
						|| rDotIndex >= address.length() - 1) {
					return result;
				}
			}

			result = true;
			return result;
		}
	}

	public static String formatAddresses(ServerConfig[] addresses) {
		return joinAddresses(addresses);
	}

	public static String joinNames(ServerConfig[] addresses) {
		String result = null;
		int n;
		if (addresses != null && addresses.length != 0) {
			if (addresses.length == 1) {
				result = addresses[0].getDisplayName();
			} else {
				StringBuilder sb = new StringBuilder(addresses[0].getDisplayName());

				for (n = 1; n < addresses.length; ++n) {
					sb.append(", ");
					sb.append(addresses[n].getDisplayName());
				}

				result = sb.toString();
			}
		}

		return result;
	}

	public static EmailAddress parseFirst(String addresses) {
		EmailAddress[] array = splitAddresses(addresses);
		return array.length > 0 ? array[0] : null;
	}

	public static String formatList(String addressList) {
		return joinAddresses(splitAddresses(addressList));
	}

	public static boolean hasNoDelimiters(String addresses) {
		return addresses.indexOf(2) == -1 && addresses.indexOf(1) == -1;
	}

	public static EmailAddress[] splitAddresses(String addresses) {
		if (addresses != null && addresses.length() != 0) {
			EmailAddress[] result;
			if (hasNoDelimiters(addresses)) {
				result = parseAddresses(addresses);
			} else {
				ArrayList addressList = new ArrayList();
				int emailAddr = 0;
				int addr = addresses.length();
				int addressStart = addresses.indexOf(2);

				while (true) {
					while (emailAddr < addr) {
						int addressEnd = addresses.indexOf(1, emailAddr);
						if (addressEnd == -1) {
							addressEnd = addr;
						}

						EmailAddress addr1;
						if (addressStart == -1 || addressEnd <= addressStart) {
							addr1 = new EmailAddress(addresses.substring(emailAddr, addressEnd), (String) null);
						} else {
							addr1 = new EmailAddress(addresses.substring(emailAddr, addressStart),
									addresses.substring(addressStart + 1, addressEnd));
							addressStart = addresses.indexOf(2, addressEnd + 1);
						}

						addressList.add(addr1);
						emailAddr = addressEnd + 1;
					}

					result = (EmailAddress[]) addressList.toArray(new EmailAddress[addressList.size()]);
					break;
				}
			}

			return result;
		} else {
			return EMPTY_ARRAY;
		}
	}

	// Drops NUL placeholders at word edges and turns the remaining ones into spaces.
	private static void collapseNulls(StringBuilder sb) {
		int n = sb.length();

		int dest = 0;
		while (dest < n) {
			if (sb.charAt(dest) == 0) {
				if (dest != 0 && dest != n - 1 && sb.charAt(dest - 1) != 32 && sb.charAt(dest - 1) != 0
						&& sb.charAt(dest + 1) != 32 && sb.charAt(dest + 1) != 0) {
					++dest;
				} else {
					sb.deleteCharAt(dest);
					--n;
				}
			} else {
				++dest;
			}
		}

		for (dest = 0; dest < n; ++dest) {
			if (sb.charAt(dest) == 0) {
				sb.setCharAt(dest, ' ');
			}
		}

	}

	public static String[] splitAtSign(String emailAddress) {
		String[] result = new String[] { "", "" };
		if (!TextUtils2.isEmpty(emailAddress)) {
			emailAddress = emailAddress.trim();
			if (TextUtils2.isEmpty(emailAddress)) {
				return result;
			}

			String[] split = emailAddress.split("@");
			if (split.length > 0) {
				result[0] = split[0];
				if (split.length > 1) {
					result[1] = split[1];
				}
			}
		}

		return result;
	}

	public static String getDomain(String emailAddress) {
		String[] parts = splitAtSign(emailAddress);
		return parts != null ? parts[1] : "";
	}

	/**
	 * The domain of the address up to its first dot: "139" for "user@139.com".
	 */
	public static String getDomainName(String emailAddress) {
		String domain = getDomain(emailAddress);
		int dot = domain.indexOf('.');
		return dot >= 0 ? domain.substring(0, dot) : domain;
	}

	public static String getGroupName(String emailAddress) {
		return emailAddress.contains("\\") ? emailAddress.substring(0, emailAddress.indexOf("\\")) : null;
	}

	public static String getGroupRemainder(String emailAddress) {
		return emailAddress.contains("\\") ? emailAddress.substring(emailAddress.indexOf("\\") + 1) : emailAddress;
	}

	@Override
	public String getAddress() {
		return this.address;
	}

	public void setAddress(String address) {
		Matcher m = ANGLE_ADDR_PATTERN.matcher(address);
		this.address = m.replaceAll("$1");
	}

	@Override
	public String getPersonal() {
		return this.personal;
	}

	public void setPersonal(String personal) {
		if (personal != null) {
			Matcher m = QUOTED_PATTERN.matcher(personal);
			personal = m.replaceAll("$1");
			m = SINGLE_QUOTED_PATTERN.matcher(personal);
			personal = m.replaceAll("$1");
			m = ESCAPE_PATTERN.matcher(personal);
			personal = m.replaceAll("$1");
			if (personal.length() == 0) {
				personal = null;
			}
		}

		this.personal = personal;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof EmailAddress ? this.getAddress().equalsIgnoreCase(((EmailAddress) o).getAddress())
				: super.equals(o);
	}

	@Override
	public int hashCode() {
		return this.getAddress().toLowerCase(Locale.ROOT).hashCode();
	}

	@Override
	public String toString() {
		if (this.personal != null && !this.personal.equals(this.address)) {
			return this.personal.matches(".*[\\(\\)<>@,;:\\\\\".\\[\\]].*")
					? AddressUtils.quote(this.personal) + " <" + this.address + ">"
					: this.personal + " <" + this.address + ">";
		} else {
			return this.address;
		}
	}

	public String toEncodedString() {
		return this.personal != null ? org.apache.james.mime4j.codec.EncoderUtil.encodeAddressDisplayName(this.personal) + " <" + this.address + ">" : this.address;
	}

	@Override
	public String getDisplayName() {
		return this.personal != null && !AddressUtils.isHiddenPersonal(this.personal) ? this.personal : this.address;
	}

	@Override
	public String getKey() {
		String key = this.getAddress();
		String pers = this.getPersonal();
		if (pers != null) {
			key = key + "\u0002" + pers;
		}

		return key;
	}

	private static class AddressParser {
		public static Rfc822Token[] parse(CharSequence addrs) {
			ArrayList result = new ArrayList();
			parseInto(addrs, result);
			return (Rfc822Token[]) result.toArray(new Rfc822Token[result.size()]);
		}

		public static void parseInto(CharSequence addrs, Collection<Rfc822Token> result) {
			if (!TextUtils2.isEmpty(addrs)) {
				StringBuilder name = new StringBuilder();
				StringBuilder address = new StringBuilder();
				StringBuilder comment = new StringBuilder();
				int slen = addrs.length();

				for (int i = 0; i < slen; ++i) {
					char c = addrs.charAt(i);
					if (c != 44 && c != 59) {
						int n;
						if (c == 34) {
							++i;

							while (i < slen) {
								c = addrs.charAt(i);
								if (c == 34) {
									++i;
									break;
								}

								if (c != 92) {
									name.append(c);
									++i;
								} else {
									if (i + 1 < slen) {
										name.append(addrs.charAt(i + 1));
									}

									i += 2;
								}
							}

							i = -1 + i;
						} else if (c == 40) {
							++i;

							for (n = 1; i < slen && n > 0; ++i) {
								c = addrs.charAt(i);
								if (c == 41) {
									if (n > 1) {
										comment.append(c);
									}

									--n;
								} else if (c == 40) {
									comment.append(c);
									++n;
								} else if (c != 92) {
									comment.append(c);
								} else {
									if (i + 1 < slen) {
										comment.append(addrs.charAt(i + 1));
									}

									++i;
								}
							}

							i = -1 + i;
						} else if (c == 60) {
							++i;

							for (; i < slen; ++i) {
								c = addrs.charAt(i);
								if (c == 62) {
									++i;
									break;
								}

								address.append(c);
							}

							i = -1 + i;
						} else if (c == 32) {
							name.append('\u0000');
						} else {
							name.append(c);
						}
					} else {
						++i;

						while (i < slen && addrs.charAt(i) == 32) {
							++i;
						}

						collapseNulls(name);
						if (address.length() > 0) {
							Rfc822Token cookie = new Rfc822Token(name.toString(), address.toString(), comment.toString());
							result.add(cookie);
						} else if (name.length() > 0) {
							Rfc822Token cookie = new Rfc822Token((String) null, name.toString(), comment.toString());
							result.add(cookie);
						}

						name.setLength(0);
						address.setLength(0);
						comment.setLength(0);
						i = -1 + i;
					}
				}

				collapseNulls(name);
				if (address.length() > 0) {
					Rfc822Token cookie = new Rfc822Token(name.toString(), address.toString(), comment.toString());
					result.add(cookie);
				} else if (name.length() > 0) {
					String addr = name.toString().trim();
					String[] parts = addr.split("\\s");
					String handle = null;
					if (parts.length == 2) {
						handle = parts[0];
						addr = parts[1];
					}

					Rfc822Token cookie = new Rfc822Token(handle, addr, comment.toString());
					result.add(cookie);
				}
			}

		}
	}
}
