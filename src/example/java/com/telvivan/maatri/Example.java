package com.telvivan.maatri;

import java.util.Vector;

/** Runs the query given as the first argument (default "*") over a few people. */
class Example {
    /** A small persistable class: a query names its fields by their accessors, age for getAge. */
    static class Person implements MaatriPersistable {
        private String name;
        private int    age;

        Person(String name, int age) {
            this.name = name;
            this.age  = age;
        }

        public String getName() { return name; }
        public int getAge() { return age; }
        public String toString() { return name+", "+age; }
    }

    public static void main(String []args) {
        Database database = new Database(new Logger(System.out));
        SupportUtils.logBanner(database);
        Vector rows = new Vector();
        rows.add(new Person("Ann", 34));
        rows.add(new Person("Bo", 41));
        rows.add(new Person("Cy", 9));
        QueryRecord record = new QueryRecord(args.length > 0 ? args[0] : "*");
        try {
            record.bindDbObject(new ObjectDescriptor(Person.class.getName(), database));
            record.bindSource(new ResultSet(rows));
            record.parseQuery();
            record.executePlan();
            System.out.println(record);
            for (Object row = record.nextRow(); row != null; row = record.nextRow())
                System.out.println(row);
        }
        catch (MaatriException e) {
            System.out.println(e.getMessage());
        }
    }
}
