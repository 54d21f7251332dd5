/*
 * Holds one vector record made of a geometry, an integer value, a label, a score and an optional
 * grid string. It can describe its own fields as a GeoTools SimpleFeatureType. The schema is
 * derived by reflection over the declared fields, so adding or renaming a field changes the
 * feature schema.
 */
package com.brabedor.igis.operators.util;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.geotools.data.DataUtilities;
import org.geotools.feature.SchemaException;
import org.locationtech.jts.geom.Geometry;
import org.opengis.feature.simple.SimpleFeatureType;

public class VectorRow implements Serializable {
    private Geometry shape;
    private int value;
    private String label;
    private double score;
    private String grid;

    public VectorRow() {
    }

    public VectorRow(Geometry shape, int value, String label, double score) {
        this.shape = shape;
        this.value = value;
        this.label = label;
        this.score = score;
    }

    /**
     * grid is set only by this constructor, so the other constructors leave it null.
     */
    public VectorRow(Geometry shape, int value, String label, double score,String grid) {
        this.shape = shape;
        this.value = value;
        this.label = label;
        this.score = score;
        this.grid=grid;
    }

    public Geometry getShape() {
        return shape;
    }

    public void setShape(Geometry shape) {
        this.shape = shape;
    }

    public int getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    public double getScore() {
        return score;
    }

    public String getGrid() {
        return grid;
    }

    /**
     * 将VectorRow类的字段动态创建为SimpleFeatureType
     *
     * @param geometryClass 几何字段使用的几何类型
     * @return 由字段构建的SimpleFeatureType
     * @throws SchemaException
     */
    public static SimpleFeatureType createSimpleFeatureType(Class<? extends Geometry> geometryClass) throws SchemaException {
        // 反射获取类中的所有字段

        Class<?> clazz = VectorRow.class;
        // Every field of VectorRow, whatever its access, becomes one attribute named after the
        // field.
        Field[] fields = clazz.getDeclaredFields();

        // 构建字段和类型的映射
        var typeSpecList = new ArrayList<String>();
        for (var field : fields) {
            String fieldName = field.getName();
            Class<?> fieldType = field.getType();

            // 根据字段的数据类型动态映射属性数据类型

            String typeStr;
            // Primitive int and double map to Integer and Double. Any Geometry field takes the
            // caller's geometryClass name, such as Polygon. Other types use their simple name, so
            // String fields stay String.
            if (fieldType == Integer.TYPE) {
                typeStr = "Integer";
            } else if (fieldType == Double.TYPE) {
                typeStr = "Double";
            } else if (Geometry.class.isAssignableFrom(fieldType)) {
                // 针对几种常见几何类型, 用户可以指定给定的几何字段为某一种类型
                typeStr = geometryClass.getSimpleName();
            } else {
                typeStr = fieldType.getSimpleName();
            }



            // Each entry has the form name:Type, for example value:Integer.
            typeSpecList.add(fieldName + ":" + typeStr);
        }

        // The comma-joined entries form the type spec string, which DataUtilities parses under the
        // fixed type name "typeName".
        var typeSpec = String.join(",", typeSpecList);

        // 创建FeatureType
        return DataUtilities.createType("typeName", typeSpec);
    }

}
