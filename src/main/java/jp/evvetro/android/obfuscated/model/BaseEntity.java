/*
 * Common columns shared by stored geo-area rows, serializable with a fixed serialVersionUID.
 */
package jp.evvetro.android.obfuscated.model;

import java.io.Serializable;

/**
 * Fields every stored geo-area row carries.
 */
public class BaseEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public String created;
    public String modified;
    public int ngFlag;
    public String updateClass;
}
