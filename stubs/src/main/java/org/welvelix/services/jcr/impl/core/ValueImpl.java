/*
 * Stand-in for the portal host: a typed property value (string, binary, long, double, date,
 * boolean, name, path or reference); unlike JCR 1.0 values it may be read any number of times.
 */
package org.welvelix.services.jcr.impl.core;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import javax.jcr.PropertyType;
import javax.jcr.Value;
import javax.jcr.ValueFormatException;

import org.apache.jackrabbit.util.ISO8601;

public class ValueImpl implements Value {

  private final int    type;

  /** A String, byte[], Long, Double, Calendar or Boolean; names, paths and references are Strings. */
  private final Object value;

  public ValueImpl(int type, Object value) {
    this.type = type;
    this.value = value instanceof Calendar date ? date.clone() : value;
  }

  @Override
  public int getType() {
    return type;
  }

  @Override
  public String getString() {
    return switch (type) {
    case PropertyType.DATE -> ISO8601.format((Calendar) value);
    case PropertyType.BINARY -> new String((byte[]) value, StandardCharsets.UTF_8);
    default -> String.valueOf(value);
    };
  }

  @Override
  public InputStream getStream() {
    return new ByteArrayInputStream(type == PropertyType.BINARY ? (byte[]) value
                                                                : getString().getBytes(StandardCharsets.UTF_8));
  }

  @Override
  public long getLong() throws ValueFormatException {
    return switch (type) {
    case PropertyType.LONG -> (Long) value;
    case PropertyType.DOUBLE -> ((Double) value).longValue();
    case PropertyType.DATE -> ((Calendar) value).getTimeInMillis();
    default -> (long) parse(Long::parseLong);
    };
  }

  @Override
  public double getDouble() throws ValueFormatException {
    return switch (type) {
    case PropertyType.LONG -> (Long) value;
    case PropertyType.DOUBLE -> (Double) value;
    case PropertyType.DATE -> ((Calendar) value).getTimeInMillis();
    default -> (double) parse(Double::parseDouble);
    };
  }

  @Override
  public Calendar getDate() throws ValueFormatException {
    if (type == PropertyType.DATE) {
      return (Calendar) ((Calendar) value).clone();
    }
    if (type == PropertyType.LONG || type == PropertyType.DOUBLE) {
      Calendar date = Calendar.getInstance();
      date.setTimeInMillis(getLong());
      return date;
    }
    Calendar date = ISO8601.parse(getString());
    if (date == null) {
      throw new ValueFormatException("Not a date: " + getString());
    }
    return date;
  }

  @Override
  public boolean getBoolean() throws ValueFormatException {
    if (type == PropertyType.BOOLEAN) {
      return (Boolean) value;
    }
    if (type == PropertyType.STRING) {
      return Boolean.parseBoolean((String) value);
    }
    throw new ValueFormatException("Not a boolean: " + getString());
  }

  /** The length of a binary in bytes, else of the string form in characters. */
  public long getLength() {
    return type == PropertyType.BINARY ? ((byte[]) value).length : getString().length();
  }

  /** The same value as another type. */
  public ValueImpl convert(int targetType) throws ValueFormatException {
    if (targetType == type || targetType == PropertyType.UNDEFINED) {
      return this;
    }
    return new ValueImpl(targetType, switch (targetType) {
    case PropertyType.BINARY -> type == PropertyType.BINARY ? value : getString().getBytes(StandardCharsets.UTF_8);
    case PropertyType.LONG -> getLong();
    case PropertyType.DOUBLE -> getDouble();
    case PropertyType.DATE -> getDate();
    case PropertyType.BOOLEAN -> getBoolean();
    default -> getString();
    });
  }

  @Override
  public String toString() {
    return getString();
  }

  private interface Parser {
    Object parse(String text);
  }

  private Object parse(Parser parser) throws ValueFormatException {
    try {
      return parser.parse(getString().trim());
    } catch (NumberFormatException e) {
      throw new ValueFormatException("Not a number: " + getString(), e);
    }
  }
}
