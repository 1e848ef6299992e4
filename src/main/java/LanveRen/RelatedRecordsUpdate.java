/*
 * Updates a record's related records. execute reads Module, RecordId and RelatedModule, builds a
 * JSON body of related ids from the RelatedRecordsAggregate input, and sends it as a PUT to
 * moduleUrl followed by module/record/related. The call goes through an API client with the
 * caller's config plus four added settings, and with this object as the callback. Each record that
 * comes back reaches onRecord, which writes it as one output row.
 */
package LanveRen;

public class RelatedRecordsUpdate extends CrmQueryDriver implements ColumnProvider, RecordCallback {

    private QueryEngine relatedRecords;

    @Override
    public void execute(MetaDataRequest param) throws CrmException {
        String moduleName = param.getValue("Module");
        String relatedModuleName = param.getValue("RelatedModule");
        String recordId = param.getValue("RecordId");
        // configure runs first, before queryEngine is read and kept for buildRelatedRecordsJson.
        configure(param);
        this.relatedRecords = queryEngine;
        String data = buildRelatedRecordsJson();
        // For example, Module A, RecordId 7 and RelatedModule B give moduleUrl followed by A/7/B.
        String url = StringUtils.format(
                        moduleUrl + "{0}/{1}/{2}",
                        new String[] {
                            moduleName,
                            recordId,
                            relatedModuleName
                        }
                        );
        ConfigBag inputParams = param.createSettings();
        StringUtils.copyEntries(param.getConfig(), inputParams, false);
        inputParams.put("postdata", data);
        inputParams.put("requesttype", "PUT");
        inputParams.put("url", url);
        inputParams.put("repeatelementxpath", "/json/data");
        param.execute(
                new ZohoApiClient(),
                inputParams,
                this);
    }

    /**
     * Writes each related id, with an optional Member_Status, under json/data: the ids of all rows
     * take data[0], data[1], ... in turn. The first pair uses the plain column names and later ones
     * use a "#i" suffix, so RelatedRecordId#2 goes to data[1]. Any failure is wrapped in
     * WrappedException.
     */
    private String buildRelatedRecordsJson()
                throws WrappedException {
        StringBuilder result = new StringBuilder();
        try {
            RecordCursor rrRdr =
                RecordFetcher.query(
                    relatedRecords,
                    writer.getValue("RelatedRecordsAggregate"),
                    "",
                    "",
                    false,
                    true);
            JsonBuilder jData = new JsonBuilder();
            int n = 0;
            while (rrRdr.next()) {
                // The bound is the cursor's column count, so for each i up to that count the pass
                // checks RelatedRecordId#i.
                for(int i = 1; i <= rrRdr.getColumnNames().length; i++) {
                    if(i == 1 && !StringUtils.isEmpty(rrRdr.getValue(rrRdr.indexOf("RelatedRecordId")))) {
                        jData.put(
                                "json/data[" + n + "]/id",
                                rrRdr.getValue(rrRdr.indexOf("RelatedRecordId")),
                                ValueType.STRING);
                        if(!StringUtils.isEmpty(rrRdr.getValue(rrRdr.indexOf("MemberStatus")))) {
                            jData.put(
                                    "json/data[" + n + "]/Member_Status",
                                    rrRdr.getValue(rrRdr.indexOf("MemberStatus")),
                                    ValueType.STRING);
                        }
                        n++;
                        // Skipping i here moves the same pass straight to the #2 columns. If the
                        // plain id is empty, the pass checks #1 instead. Trace: RelatedRecordId A,
                        // MemberStatus S and RelatedRecordId#2 B put A with S at data[0], then B
                        // at data[1], and the next pass starts at i = 3.
                        i++;
                    }
                    String suffix = "#" + i;
                    if(!StringUtils.isEmpty(rrRdr.getValue(rrRdr.indexOf("RelatedRecordId" + suffix)))) {
                        jData.put(
                                "json/data[" + n + "]/id",
                                rrRdr.getValue(rrRdr.indexOf("RelatedRecordId" + suffix)),
                                ValueType.STRING);
                        if(!StringUtils.isEmpty(rrRdr.getValue(rrRdr.indexOf("MemberStatus" + suffix)))) {
                            jData.put(
                                    "json/data[" + n + "]/Member_Status",
                                    rrRdr.getValue(rrRdr.indexOf("MemberStatus" + suffix)),
                                    ValueType.STRING);
                        }
                        n++;
                    }
                }
            }
            // The comma appended here is cut off by the substring below, so the method returns
            // exactly jData.toString().
            result.append(jData.toString()).append(",");
        } catch (Exception ex) {
            throw new WrappedException(ex);
        }
        return result.substring(0, result.length() - 1);
    }

    @Override
    public void onRecord(ConfigBag record) throws CrmException {
        // Every key of the record is written to the current row before nextRow moves on.
        for (String key : record.keys()) writer.setValue(key, record.get(key));
        writer.nextRow();
    }

    @Override
    public String getName() {
        return "";
    }
}
