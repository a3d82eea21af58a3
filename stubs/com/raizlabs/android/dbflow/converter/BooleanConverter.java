// Stand-in for DBFlow's BooleanConverter (not the real library): booleans are stored as INTEGER 1/0,
// so a condition such as isDefaultUser.eq(false) has to compare with 0.
package com.raizlabs.android.dbflow.converter;

public class BooleanConverter extends TypeConverter<Integer, Boolean> {

    @Override
    public Integer getDBValue(Boolean model) {
        return model == null ? null : model ? 1 : 0;
    }

    @Override
    public Boolean getModelValue(Integer data) {
        return data == null ? null : data == 1;
    }
}
