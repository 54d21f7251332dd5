// Stand-in for GeoTools' org.opengis.feature.type.PropertyType (GeoTools is not served here): the binding of an attribute.
package org.opengis.feature.type;

public class PropertyType {
    private final Class<?> binding;

    public PropertyType(Class<?> binding) {
        this.binding = binding;
    }

    public Class<?> getBinding() {
        return binding;
    }
}
