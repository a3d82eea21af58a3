// Stand-in for DBFlow's TypeConverter (not the real library): maps a model value to the value stored
// in SQLite and back.
package com.raizlabs.android.dbflow.converter;

public abstract class TypeConverter<DataClass, ModelClass> {

    public abstract DataClass getDBValue(ModelClass model);

    public abstract ModelClass getModelValue(DataClass data);
}
