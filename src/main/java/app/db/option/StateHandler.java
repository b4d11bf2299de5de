package app.db.option;

public interface StateHandler {
    void show2();

    void hide();
}
