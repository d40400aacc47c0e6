/*
 * Plain record of one action's id and name with its event and rule name.
 */
package com.bravaRa;

public class ruleActions {

    public String ActionId;
    public String ActionName;
    public String Event;
    public String RuleName;
}
