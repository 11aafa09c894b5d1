/*
 * Holds one faculty's name, contact details, color and id, and orders faculties alphabetically by
 * name, ignoring case.
 */
package com.zentaza.uc.RestApi.GETS;

public class Faculty implements Comparable<Faculty> {

    public String name;
    public String color;
    public String phone;
    public String url;
    public String email;
    public String address;
    public String _id;

    public Faculty(
            String _id,
            String name,
            String color,
            String phone,
            String url,
            String email,
            String address) {

        this.name = name;
        this.color = color;
        this.phone = phone;
        this.url = url;
        this.email = email;
        this.address = address;
        this._id = _id;
    }

    /**
     * Uses compareToIgnoreCase, so "art" sorts before "Biology" and "ART" ties with "art"; both
     * names must be non-null.
     */
    @Override
    public int compareTo(Faculty another) {
        return this.name.compareToIgnoreCase(another.name);
    }


}
