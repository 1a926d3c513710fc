/*
 * A persistable test class with a public getter and setter for each field, covering an int, a
 * boxed Double, a String and an int array. The tests rely on these four types to check which
 * accessors SupportUtils accepts and how field values are written and read back.
 */
package com.telvivan.maatri;

/** A persistable class for the tests. */
class Row implements MaatriPersistable {
    private int age;
    private Double height;
    private String name;
    private int []tags;

    Row(int age, double height, String name, int []tags) {
        this.age = age;
        this.height = height;
        this.name = name;
        this.tags = tags;
    }

    public int getAge() { return age; }
    public Double getHeight() { return height; }
    public String getName() { return name; }
    public int[] getTags() { return tags; }
    public void setAge(int age) { this.age = age; }
    public void setHeight(Double height) { this.height = height; }
    public void setName(String name) { this.name = name; }
    public void setTags(int []tags) { this.tags = tags; }
}
