// Stand-in for GeoTools' org.opengis.feature.type.GeometryDescriptor (GeoTools is not served here): an attribute bound to a JTS geometry class.
package org.opengis.feature.type;

public class GeometryDescriptor extends AttributeDescriptor {
    public GeometryDescriptor(String name, Class<?> binding) {
        super(name, binding);
    }
}
