// Stand-in for GeoTools' org.opengis.feature.type.AttributeDescriptor (GeoTools is not served here): an attribute's name and binding.
package org.opengis.feature.type;

public class AttributeDescriptor {
    private final String name;
    private final PropertyType type;

    public AttributeDescriptor(String name, Class<?> binding) {
        this.name = name;
        this.type = new PropertyType(binding);
    }

    public String getLocalName() {
        return name;
    }

    /**
     * A string here; GeoTools gives a Name.
     */
    public String getName() {
        return name;
    }

    public PropertyType getType() {
        return type;
    }
}
