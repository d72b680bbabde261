package com.belrivio.implayer.models;

/**
 * A group of VOD items, named only in unused callbacks of the VOD and series screens.
 */
public class VodGroup {
}
