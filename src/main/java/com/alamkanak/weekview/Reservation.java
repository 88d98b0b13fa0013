package com.alamkanak.weekview;

import java.util.Calendar;

/**
 * One reservation of a room block: its time, the member and its state.
 */
public class Reservation {
    public Calendar start;
    public Calendar end;
    public int diff;
    public int color;
    public boolean definitive;
    public int id;
    public int fk_numSocio;
    public String nome;
    public String dataBloqueioPreReservasMobile;
    public String email;
    public String numeroTelemovel;
    public String hasApp;
    public int confirmadoPorProf;
    public Calendar regist;

    /** left and top are not kept; the callers pass 0. */
    public Reservation(Calendar start, Calendar end, int diff, int left, int top, int color) {
        this.start = start;
        this.end = end;
        this.diff = diff;
        this.color = color;
    }
}
