package pl.ralbetra.app;

/** Status and body of one answer from the server (error bodies included). */
public final class ApiResponse {
    public final int status;
    public final String body;

    public ApiResponse(int status, String body) {
        this.status = status;
        this.body = body;
    }
}
