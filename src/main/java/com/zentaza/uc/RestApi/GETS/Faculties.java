/*
 * Holds a list of Faculty entries under the field sources.
 */
package com.zentaza.uc.RestApi.GETS;

import java.util.List;

public class Faculties {
    public List<Faculty> sources;
}
