/*
 * Key made of a database alias and a prefix. Equality compares both fields with null-safe
 * Objects.equals, and hashing their concatenation keeps equal keys hashing alike, with a null
 * field counting as "null".
 */
package com.ralrerix.subscription.configsql;

import java.util.Objects;

class PortalRepository {

    final String dbAlias,prefix;

    PortalRepository(String dbAlias, String prefix){
        this.dbAlias = dbAlias;
        this.prefix = prefix;
    }

    public boolean equals(Object o) {
        if (o instanceof PortalRepository) {
            PortalRepository p = (PortalRepository)o;
            return Objects.equals(dbAlias, p.dbAlias) && Objects.equals(prefix, p.prefix);
        }else
            return false;
    }

    public int hashCode() {
        return (dbAlias + prefix).hashCode();
    }
}
