package kd.fi.bcm.formplugin.batch;

public class BatchInsertService {
}
