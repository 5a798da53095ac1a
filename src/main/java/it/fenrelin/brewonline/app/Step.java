/*
 * Holds one row of a recipe step list: two strings that CustomAdapter shows, and integer fields
 * that it reads as flags. ricetta, dettagli and secondi are fixed in the constructor, while the
 * other five fields have setters.
 */
package it.fenrelin.brewonline.app;

public class Step {
    private String ricetta, dettagli;
    private int secondi;
    private int stop;
    private int tipo,completato,ordine,dryhop;

    /**
     * The constructor takes ordine before completato, unlike the field declaration. Since all the
     * trailing parameters are int, passing them in the wrong order still compiles.
     */
    public Step(String nome, String dati, int secondi,int stop,int tipo,int ordine,int completato,int dryhop) {
        this.ricetta = nome;
        this.dettagli = dati;
        this.secondi = secondi;
        this.stop = stop;
        this.tipo = tipo;
        this.ordine = ordine;
        this.completato = completato;
        this.dryhop = dryhop;
    }
    public String getRicetta() {
        return ricetta;
    }

    public String getDettagli() {
        return dettagli;
    }

    /**
     * CustomAdapter treats exactly -600 as a row whose icon is hidden and whose click listener is
     * cleared.
     */
    public int getSecondi() {
        return secondi;
    }

    public int getStop() {
        return stop;
    }
    /**
     * CustomAdapter hides the check icon for any nonzero value.
     */
    public void setStop(int stop){this.stop=stop;}

    public int getTipo() {
        return tipo;
    }
    public void setTipo(int tipo){this.tipo=tipo;}

    public int getOrdine() {

        return ordine;
    }
    public void setOrdine(int ordine){this.ordine=ordine;}

    public int getCompletato() {

        return completato;
    }
    /**
     * CustomAdapter shows the completed icon only when this is 1.
     */
    public void setCompletato(int completato){this.completato=completato;}

    public int getDryhop() {
        return dryhop;
    }
    public void setDryhop(int dryhop){this.dryhop=dryhop;}
}
