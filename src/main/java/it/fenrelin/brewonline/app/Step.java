package it.fenrelin.brewonline.app;

public class Step {
    private String Ricetta, dettagli;
    private int secondi;
    private int stop;
    private int tipo,completato,ordine,dryhop;

    public Step(String nome, String dati, int s,int f,int t,int o,int c,int d) {
        this.Ricetta = nome;
        this.dettagli = dati;
        this.secondi = s;
        this.stop = f;
        this.tipo = t;
        this.ordine = o;
        this.completato = c;
        this.dryhop = d;
    }
    public String getRicetta() {
        return Ricetta;
    }

    public String getDettagli() {
        return dettagli;
    }

    public int getSecondi() {
        return secondi;
    }

    public int getStop() {
        return stop;
    }
    public void setStop(int f){this.stop=f;}

    public int getTipo() {
        return tipo;
    }
    public void setTipo(int t){this.tipo=t;}

    public int getOrdine() {

        return ordine;
    }
    public void setOrdine(int o){this.ordine=o;}

    public int getCompletato() {

        return completato;
    }
    public void setCompletato(int c){this.completato=c;}

    public int getDryhop() {
        return dryhop;
    }
    public void setDryhop(int d){this.dryhop=d;}
}
