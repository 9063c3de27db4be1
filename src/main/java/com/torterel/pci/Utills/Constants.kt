package com.torterel.pci.Utills

class Constants {
    companion object {
        enum class Quarters(val qrtr: String) {
            FirstQuarter("Q1"), SecondQuarter("Q2"), ThirdQuarter("Q3"), FourthQuarter("Q4")
        }

        /**
         * Labels of a scan row's action button; ScansActivity matches the clicked label against
         * these.
         */
        enum class ScanButtonText(val rawValue: String) {
            Start("Start"), Stop("Stop"), Resume("Resume"), Scheduled("Scheduled")
        }

        /**
         * Scan statuses as the portal reports them.
         */
        enum class ScanStatus(val rawVal: String) {
            New("New"), Requested("Requested"), Running("Running"), Done("Done"),
            StopRequested("Stop Requested"), StopWaiting("Stop Waiting"), Stopped("Stopped"),
            DeleteRequested("Delete Requested")
        }

        /**
         * Sent by name as the app_type query value.
         */
        enum class ApplicationTypes {
            pci, vrms, penetration
        }
    }
}
