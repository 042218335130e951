/*
 * Empty final class with no members, fields or behavior of its own.
 */
package com.mivorio.dev137436.app248515;

public final class NoOpHolder {
}
