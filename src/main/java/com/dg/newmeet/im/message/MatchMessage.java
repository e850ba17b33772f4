/*
 * Data holder passed to IMDispatcher's matchUser and matchBaoBao callbacks: amount, balance and
 * userId as ints, and avater and nickname as strings, each with plain getters and setters. userId
 * here is an int, while MessageStatsReporter passes user ids as strings.
 */
package com.dg.newmeet.im.message;

public class MatchMessage {
    private int amount;
    private String avater;
    private int balance;
    private String nickname;
    private int userId;

    public int getAmount() {
        return amount;
    }

    public String getAvater() {
        return avater;
    }

    public int getBalance() {
        return balance;
    }

    public String getNickname() {
        return nickname;
    }

    public int getUserId() {
        return userId;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setAvater(String avater) {
        this.avater = avater;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
