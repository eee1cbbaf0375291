package com.calrolia.tv.purchased.ingest

/**
 * What the lists [scan] found come to: each store's reader turns its list into candidates, and
 * each list found stamps its store with the export's date. The notes of the scan and what the
 * readers skipped go in [PurchasedImport.Plan.skipped].
 */
fun planOf(scan: PurchasedExportSource.Scan): PurchasedImport.Plan {
    val google = scan.google?.let { GoogleTakeoutIngest.parse(it.text, it.fileName) }
    val amazon = scan.amazon?.let { AmazonOrdersIngest.parse(it.text) }
    return PurchasedImport.Plan(
        candidates = google?.candidates.orEmpty() + amazon?.candidates.orEmpty(),
        sources = listOfNotNull(
            scan.google?.let { PurchasedImport.SourceStamp(PurchasedImport.SOURCE_YOUTUBE, it.harvestedOn) },
            scan.amazon?.let { PurchasedImport.SourceStamp(PurchasedImport.SOURCE_AMAZON, it.harvestedOn) },
        ),
        skipped = scan.notes + google?.skipped.orEmpty() + amazon?.skipped.orEmpty(),
    )
}
