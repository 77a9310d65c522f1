/*
 * Pairs a name string with a phone string in public fields.
 */
package com.valnotor.machat.model;

public class ContactEntity {
    public String name;
    public String phone;
}
