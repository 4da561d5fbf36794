// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.algo;

public class AlgoException extends RuntimeException {
    public AlgoException(String message) {
        super(message);
    }
}
