package LanveRen;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * A point in time read from the date texts the API and users give. In a format pattern, z
 * letters stand for the zone offset (+05:30) that the API writes.
 */
public class DateParser
{
	private final OffsetDateTime value;

	/** The current time. */
	public DateParser() {
		this(OffsetDateTime.now(ZoneOffset.UTC));
	}

	private DateParser(OffsetDateTime value) {
		this.value = value;
	}

	public static DateParser fromEpoch(long seconds, boolean utc) {
		return new DateParser(Instant.ofEpochSecond(seconds).atOffset(ZoneOffset.UTC));
	}

	/** Reads an ISO date, date-time (with or without an offset, 'T' or a space) or epoch milliseconds; a time without an offset is UTC. */
	public static DateParser parse(String text) throws CrmException {
		String s = text.trim().replace(' ', 'T');
		try {
			if (s.matches("-?\\d{9,}")) return new DateParser(Instant.ofEpochMilli(Long.parseLong(s)).atOffset(ZoneOffset.UTC));
			if (s.length() <= 10) return new DateParser(LocalDate.parse(s).atStartOfDay().atOffset(ZoneOffset.UTC));
			try {
				return new DateParser(OffsetDateTime.parse(s));
			} catch (DateTimeParseException ex) {
				return new DateParser(LocalDateTime.parse(s).atOffset(ZoneOffset.UTC));
			}
		} catch (DateTimeParseException ex) {
			throw new CrmException("500", "Invalid date value: " + text);
		}
	}

	public static DateParser parse(String text, boolean utc, boolean lenient) throws CrmException {
		return parse(text);
	}

	public String format(String pattern) {
		return DateTimeFormatter.ofPattern(pattern.replaceAll("z+", "xxx")).format(value);
	}

	public String formatDate(String pattern) {
		return format(pattern);
	}

	/** With utc set the time is first moved to UTC; otherwise it keeps its own offset. */
	public String formatTimestamp(String pattern, boolean utc) {
		return utc ? new DateParser(value.withOffsetSameInstant(ZoneOffset.UTC)).format(pattern) : format(pattern);
	}

	/** Seconds since the epoch. */
	public long getSeconds() {
		return value.toEpochSecond();
	}
}
