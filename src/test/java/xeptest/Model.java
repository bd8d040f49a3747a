/*
 * Holds the classes that the object persistence tests store. Person mixes primitive, boxed,
 * decimal, date, array, list, map and nested Address fields. Account puts @Id on two fields. Car
 * adds fields to an inherited Vehicle field. Gadget holds only a Thread.
 */
package xeptest;

import com.selberix.xep.annotations.Id;
import com.selberix.xep.annotations.Index;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Classes stored by the object persistence tests.
 */
public final class Model {
    /**
     * The private constructor keeps Model from being created; it only serves to nest Part.
     */
    private Model() {}

    static class Part {
        @Id(generated = true) long id;
    }
}

class Address {
    String city;
    int zip;
}

class Person {
    @Id(generated = true) long id;
    @Index String name;
    int age;
    long big;
    short small;
    byte tiny;
    boolean active;
    double score;
    float ratio;
    char grade;
    Integer boxed;
    BigDecimal balance;
    Date born;
    java.sql.Timestamp seen;
    int[] lucky;
    List<String> tags;
    Map<String, Integer> counts;
    Address home;
}

class Account {
    @Id String bank;
    @Id int number;
    String owner;
    double amount;
}

class Sensor {
    @Id String code;
    @Index int reading;
}

class Item {
    String name;
    int qty;
}

class Vehicle {
    String make;
}

class Car extends Vehicle {
    @Id(generated = true) long id;
    int doors;
}

class Log {
    @Index String level;
    String text;
}

class Gadget {
    Thread worker;
}
