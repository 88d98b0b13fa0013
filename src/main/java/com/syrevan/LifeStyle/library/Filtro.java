package com.syrevan.LifeStyle.library;

/**
 * One choice of the calendar's filters (a task type, a schedule type or an employee): its id, its
 * description, whether a schedule block may hold it, and how an entry of it is edited (2 lets the
 * entry's employee change).
 */
public class Filtro {

    public int id;
    public String desc;
    public boolean blockable;
    public int editInt;

    public Filtro(int id, String desc, boolean blockable, int editInt) {
        this.id = id;
        this.desc = desc;
        this.blockable = blockable;
        this.editInt = editInt;
    }
}
